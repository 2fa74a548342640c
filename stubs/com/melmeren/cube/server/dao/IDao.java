package com.melmeren.cube.server.dao;

import java.util.List;

/**
 * Stand-in for the host framework's data access interface: runs named SQL statements
 * ("namespace.id") with one parameter object.
 */
public interface IDao {

	<T> List<T> queryForList(String statement, Object param);

	/**
	 * The one row, or null when there is none.
	 */
	<T> T queryForOne(String statement, Object param);

	/**
	 * The key the statement generates or selects, or the row count when it names no key.
	 */
	Object insert(String statement, Object param);

	int update(String statement, Object param);

	int delete(String statement, Object param);
}
