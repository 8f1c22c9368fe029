package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A procedure that changes the database (INSERT, UPDATE, DELETE or DDL) and returns the number
 * of rows affected.
 */
public class UpdateProcedure extends Procedure implements ISupportsPostgreSQL
{
	protected final String m_sSQL;

	/**
	 * fHasReturnCode only matters for databases whose statements carry a return code; PostgreSQL's
	 * carry none.
	 */
	public UpdateProcedure( String sSQL, boolean fHasReturnCode ) throws SQLException, ApplicationException
	{
		super( Connection.TRANSACTION_NONE );
		if ( sSQL == null )
		{
			throw new NullPointerException( "sSQL must not be null" );
		}
		m_sSQL = sSQL;
	}

	public int executePostgreSQL( IDatabase db, Connection cn, Object aoParameters[] )
			throws SQLException, ApplicationException
	{
		close();
		PreparedStatement statement = db.preparePreparedStatement( cn, m_sSQL, aoParameters );
		setStatement( statement );
		return statement.executeUpdate();
	}

	public int[] executeBatchPostgreSQL( IDatabase db, Connection cn, Object aaoParameters[][] )
			throws SQLException, ApplicationException
	{
		close();
		PreparedStatement statement = cn.prepareStatement( m_sSQL );
		setStatement( statement );
		for ( int i = 0; i < aaoParameters.length; i++ )
		{
			db.setStatementParameters( statement, aaoParameters[i] );
			statement.addBatch();
		}
		return statement.executeBatch();
	}

	/**
	 * An update procedure holds no queued rows; use a BatchUpdateProcedure for that.
	 */
	public int[] executeBatchPostgreSQL( IDatabase db, Connection cn )
			throws SQLException, ApplicationException
	{
		throw new UnsupportedOperationException( "UpdateProcedure holds no queued rows; use BatchUpdateProcedure" );
	}

	@Override
	public void notifyObjectCacheOfInvalidations( Connection cnDatabase, ObjectCache cache, Object[] oParameters )
	{
		// nothing is cached
	}
}
// end class UpdateProcedure
