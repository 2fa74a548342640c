package com.melmeren.cube.server.dao;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.ibatis.executor.keygen.SelectKeyGenerator;
import org.apache.ibatis.session.Configuration;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.stereotype.Repository;

/**
 * Stand-in for the host framework's "baseDao" bean, over MyBatis. Errors reach callers as
 * Spring's DataAccessException, a unique-key violation as DuplicateKeyException.
 */
@Repository("baseDao")
public class BaseDao implements IDao {

	@Resource(name = "sqlSessionTemplate")
	SqlSessionTemplate sqlSession;

	@Override
	public <T> List<T> queryForList(String statement, Object param) {
		return sqlSession.selectList(statement, param);
	}

	@Override
	public <T> T queryForOne(String statement, Object param) {
		return sqlSession.selectOne(statement, param);
	}

	@Override
	public Object insert(String statement, Object param) {
		int rows = sqlSession.insert(statement, param);
		// the key is the statement's generated key or the one its <selectKey> sets
		Configuration config = sqlSession.getConfiguration();
		String keyStatement = statement + SelectKeyGenerator.SELECT_KEY_SUFFIX;
		String[] keys = config.getMappedStatement(config.hasStatement(keyStatement) ? keyStatement : statement)
				.getKeyProperties();
		if (keys != null && keys.length > 0 && param instanceof Map) {
			return ((Map) param).get(keys[0]);
		}
		return rows;
	}

	@Override
	public int update(String statement, Object param) {
		return sqlSession.update(statement, param);
	}

	@Override
	public int delete(String statement, Object param) {
		return sqlSession.delete(statement, param);
	}
}
