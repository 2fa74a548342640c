package com.melmeren.cube.server.dao;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.ibatis.mapping.MappedStatement;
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
		MappedStatement ms = sqlSession.getConfiguration().getMappedStatement(statement);
		String[] keys = ms.getKeyProperties();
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
