package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Used for &quot;marking&quot; classes to inform classes that they contain
 * certain methods to operate with PostgreSQL database
 */
public interface ISupportsPostgreSQL
{
	/**
	 * Returns the number of rows affected. PostgreSQLDatabaseImpl.execute calls this after its own
	 * checks.
	 */
	public int executePostgreSQL( IDatabase db, Connection cn, Object aoParameters[] )
			throws SQLException, ApplicationException;

	public int[] executeBatchPostgreSQL( IDatabase db, Connection cn, Object aaoParameters[][] )
			throws SQLException, ApplicationException;

	/**
	 * Runs the rows already added to the batch through addBatchRow.
	 */
	public int[] executeBatchPostgreSQL( IDatabase db, Connection cn )
			throws SQLException, ApplicationException;
}
// end interface ISupportsPostgreSQL
