package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Walks the rows of a result set, handing each out as an array of column values (0-based, in
 * column order).
 */
public class ResultSetRowWalker
{
	private final IDatabase m_db;
	private final ResultSet m_rs;
	private final ResultSetMetaData m_rsMeta;
	private final String m_asColumnNames[];

	public ResultSetRowWalker( IDatabase db, ResultSet rs ) throws SQLException
	{
		if ( rs == null )
		{
			throw new NullPointerException( "rs must not be null: the procedure has no result set" );
		}
		m_db = db;
		m_rs = rs;
		m_rsMeta = rs.getMetaData();
		m_asColumnNames = db.getColumnNames( rs );
	}

	/**
	 * Moves to the next row; false when there is none.
	 */
	public boolean next() throws SQLException, ApplicationException
	{
		return m_rs.next();
	}

	/**
	 * Returns the values of the current row.
	 */
	public Object[] getRow() throws SQLException, ApplicationException
	{
		Object aoRow[] = new Object[ m_asColumnNames.length ];
		for ( int i = 0; i < aoRow.length; i++ )
		{
			aoRow[i] = m_db.getObject( m_rs, i + IDatabase.COLUMN_TO_ARRAY_INDEX_OFFSET, m_rsMeta );
		}
		return aoRow;
	}

	/**
	 * Returns the index in getRow()'s array of the named column, ignoring case.
	 *
	 * @throws ApplicationException if the result set has no such column
	 */
	public int getRowObjectArrayIndexFromColumn( String sColumnName ) throws SQLException, ApplicationException
	{
		for ( int i = 0; i < m_asColumnNames.length; i++ )
		{
			if ( m_asColumnNames[i].equalsIgnoreCase( sColumnName ) )
			{
				return i;
			}
		}
		throw new ApplicationException( -1, "The result set has no column named " + sColumnName + "." );
	}
}
// end class ResultSetRowWalker
