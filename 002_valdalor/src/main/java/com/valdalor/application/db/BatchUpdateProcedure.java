package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * An update statement prepared once, to which rows of parameters are added
 * (IDatabase.addBatchRow) and which runs them all (IDatabase.executeBatch). Whenever the batch
 * size is reached the rows queued so far are sent, so no more than that many wait at once.
 */
public class BatchUpdateProcedure extends Procedure implements ISupportsPostgreSQL
{
	private final int m_iBatchSize;
	private int m_iQueuedRows = 0;
	// counts of the rows already sent
	private final List<Integer> m_listCounts = new ArrayList<Integer>();

	private BatchUpdateProcedure( PreparedStatement statement, int iBatchSize )
	{
		super( Connection.TRANSACTION_NONE );
		setStatement( statement );
		m_iBatchSize = iBatchSize;
	}

	public static BatchUpdateProcedure createBatchUpdateProcedurePostgreSQL( Connection cn, String sSQL, int iBatchSize )
			throws SQLException
	{
		return new BatchUpdateProcedure( cn.prepareStatement( sSQL ), iBatchSize );
	}

	/**
	 * Queues one row of parameters.
	 */
	public void addRow( IDatabase db, Object aoParameters[] ) throws SQLException, ApplicationException
	{
		PreparedStatement statement = (PreparedStatement)m_statement;
		db.setStatementParameters( statement, aoParameters );
		statement.addBatch();
		m_iQueuedRows++;
		if ( m_iBatchSize > 0 && m_iQueuedRows >= m_iBatchSize )
		{
			sendQueuedRows();
		}
	}

	private void sendQueuedRows() throws SQLException
	{
		int aiCounts[] = m_statement.executeBatch();
		for ( int i = 0; i < aiCounts.length; i++ )
		{
			m_listCounts.add( Integer.valueOf( aiCounts[i] ) );
		}
		m_iQueuedRows = 0;
	}

	/**
	 * Runs the queued rows and returns the count of every row added since the last run.
	 */
	public int[] executeBatchPostgreSQL( IDatabase db, Connection cn ) throws SQLException, ApplicationException
	{
		if ( m_statement == null )
		{
			throw new ApplicationException( -1, "the batch procedure has been closed" );
		}
		if ( m_iQueuedRows > 0 )
		{
			sendQueuedRows();
		}
		int aiCounts[] = new int[ m_listCounts.size() ];
		for ( int i = 0; i < aiCounts.length; i++ )
		{
			aiCounts[i] = m_listCounts.get( i ).intValue();
		}
		m_listCounts.clear();
		return aiCounts;
	}

	public int[] executeBatchPostgreSQL( IDatabase db, Connection cn, Object aaoParameters[][] )
			throws SQLException, ApplicationException
	{
		for ( int i = 0; i < aaoParameters.length; i++ )
		{
			addRow( db, aaoParameters[i] );
		}
		return executeBatchPostgreSQL( db, cn );
	}

	/**
	 * Adds the row and runs the batch, returning the number of rows affected in all.
	 */
	public int executePostgreSQL( IDatabase db, Connection cn, Object aoParameters[] )
			throws SQLException, ApplicationException
	{
		int aiCounts[] = executeBatchPostgreSQL( db, cn, new Object[][] { aoParameters } );
		int iTotal = 0;
		for ( int i = 0; i < aiCounts.length; i++ )
		{
			iTotal += Math.max( aiCounts[i], 0 );
		}
		return iTotal;
	}

	@Override
	public void notifyObjectCacheOfInvalidations( Connection cnDatabase, ObjectCache cache, Object[] oParameters )
	{
		// nothing is cached
	}
}
// end class BatchUpdateProcedure
