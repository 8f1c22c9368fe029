package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * All rows of a result set held in memory for random access by row number and column name.
 */
public class InMemoryResultSet
{
	private final List<Object[]> m_listRows;
	// lower-case column name to 0-based index
	private final Map<String, Integer> m_mapColumnIndexes = new HashMap<String, Integer>();

	public InMemoryResultSet( IDatabase db, ResultSet rs, int iInitialCapacity ) throws SQLException, ApplicationException
	{
		if ( rs == null )
		{
			throw new ApplicationException( -1, "There is no result set to read." );
		}
		m_listRows = new ArrayList<Object[]>( iInitialCapacity );
		ResultSetMetaData rsMeta = rs.getMetaData();
		String asColumnNames[] = db.getColumnNames( rs );
		for ( int i = 0; i < asColumnNames.length; i++ )
		{
			m_mapColumnIndexes.put( asColumnNames[i].toLowerCase( Locale.ROOT ), Integer.valueOf( i ) );
		}
		while ( rs.next() )
		{
			Object aoRow[] = new Object[ asColumnNames.length ];
			for ( int i = 0; i < aoRow.length; i++ )
			{
				aoRow[i] = db.getObject( rs, i + IDatabase.COLUMN_TO_ARRAY_INDEX_OFFSET, rsMeta );
			}
			m_listRows.add( aoRow );
		}
	}

	public int getRowCount()
	{
		return m_listRows.size();
	}

	/**
	 * Returns the value of the named column (any case) in the given 0-based row.
	 *
	 * @throws IllegalArgumentException if there is no such column
	 * @throws IndexOutOfBoundsException if there is no such row
	 */
	public Object getObject( int iRow, String sColumnName )
	{
		Integer index = m_mapColumnIndexes.get( sColumnName.toLowerCase( Locale.ROOT ) );
		if ( index == null )
		{
			throw new IllegalArgumentException( "The result set has no column named " + sColumnName + "." );
		}
		return m_listRows.get( iRow )[ index.intValue() ];
	}
}
// end class InMemoryResultSet
