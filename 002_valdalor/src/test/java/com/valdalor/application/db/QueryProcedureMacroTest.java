/*
 * Runs one query built on the IF and IFNOTNULL macros against PostgreSQL with four parameter sets,
 * and checks either the single result value or that no row comes back.
 */
package com.valdalor.application.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * The IFNOTNULL and IF macros of the queries, run on the local PostgreSQL: a null guard drops its
 * condition and the condition's values, later values keep their places.
 */
class QueryProcedureMacroTest
{
	private static final String SQL = "SELECT IF (n > 1, 1, 0) AS Big FROM (SELECT CAST(? AS INT) AS n) AS t"
		+ " WHERE IFNOTNULL(?, ~n >= ? AND n <= ?~) AND IFNOTNULL(?, ~n <> ?~)";

	@Test
	void guardsDropOrKeepTheirConditionsAndIfBecomesCase() throws Exception
	{
		final IDatabase db = new PostgreSQLDatabaseImpl(System.getProperty("ketura.jdbc.url"), System.getProperty("ketura.jdbc.user"),
			System.getProperty("ketura.jdbc.password"), Boolean.FALSE);
		final Connection cn = db.getConnection(this);
		try
		{
			// n is 5; both guards are null, so their conditions and the values 9, 9 and 5 drop
			// out, and IF (5 > 1, 1, 0) yields 1.
			assertEquals("[1]", run(db, cn, 5, null, 9, 9, null, 5));
			// n is 1; 1 >= 0, 1 <= 3 and 1 <> 2 all hold, so the row stays and IF yields 0.
			assertEquals("[0]", run(db, cn, 1, 1, 0, 3, 1, 2));
			// Only the first guard is set, and 5 >= 6 fails, so no row.
			assertEquals("[]", run(db, cn, 5, 1, 6, 9, null, null));
			// Only the second guard is set, and 5 <> 5 fails.
			assertEquals("[]", run(db, cn, 5, null, null, null, 1, 5));
		}
		finally
		{
			db.rollback(cn);
			db.close(cn);
			db.close();
		}
	}

	private static String run(IDatabase db, Connection cn, Object... parameters) throws Exception
	{
		final QueryProcedure procedure = new QueryProcedure(SQL, Connection.TRANSACTION_NONE);
		try
		{
			db.execute(cn, procedure, parameters);
			final ResultSet resultSet = procedure.getResultSet();
			return resultSet.next() ? "[" + resultSet.getInt(1) + "]" : "[]";
		}
		finally
		{
			procedure.close();
		}
	}
}
