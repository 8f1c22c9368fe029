package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A procedure that runs a query; its rows are read through getResultSet(),
 * getResultSetRowWalker() or getInMemoryResultSet() and freed by close().
 */
public class QueryProcedure extends Procedure implements ISupportsPostgreSQL
{
	protected String m_sSQL;

	public QueryProcedure( String sSQL, int iRequiredTransactionIsolationLevel ) throws SQLException, ApplicationException
	{
		super( iRequiredTransactionIsolationLevel );
		if ( sSQL == null )
		{
			throw new NullPointerException( "sSQL must not be null" );
		}
		m_sSQL = sSQL;
	}

	/**
	 * Runs the query; returns 0 since a query affects no rows.
	 */
	public int executePostgreSQL( IDatabase db, Connection cn, Object aoParameters[] )
			throws SQLException, ApplicationException
	{
		close();
		List<Object> lParameters = new ArrayList<Object>();
		String sSQL = translateMacros( m_sSQL, aoParameters, new int[] { 0 }, lParameters );
		PreparedStatement statement = db.preparePreparedStatement( cn, sSQL, ( aoParameters == null ) ? null : lParameters.toArray() );
		setStatement( statement );
		setResultSet( statement.executeQuery() );
		return 0;
	}

	/**
	 * Translates the macros of the SQL text for PostgreSQL, taking the parameters in the order of
	 * their "?" and adding those still bound to lParameters:
	 * IFNOTNULL(?, ~cond~) becomes (cond) when the guard's value is not null and 1=1 when it is,
	 * the guard itself and, when null, the values of cond's "?" being dropped;
	 * IF (c, a, b) becomes CASE WHEN c THEN a ELSE b END.
	 */
	private static String translateMacros( String sSQL, Object aoParameters[], int aiNextParameter[], List<Object> lParameters )
	{
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while ( i < sSQL.length() )
		{
			char c = sSQL.charAt( i );
			boolean fWordStart = ( i == 0 ) || !Character.isLetterOrDigit( sSQL.charAt( i - 1 ) ) && sSQL.charAt( i - 1 ) != '_';
			if ( fWordStart && sSQL.regionMatches( true, i, "IFNOTNULL(", 0, 10 ) )
			{
				int iConditionStart = sSQL.indexOf( '~', i ) + 1;
				int iConditionEnd = sSQL.indexOf( '~', iConditionStart );
				String sCondition = sSQL.substring( iConditionStart, iConditionEnd );
				Object oGuard = ( aoParameters == null ) ? null : aoParameters[ aiNextParameter[0]++ ];
				if ( oGuard == null )
				{
					aiNextParameter[0] += sCondition.length() - sCondition.replace( "?", "" ).length();
					sb.append( "1=1" );
				}
				else
				{
					sb.append( '(' ).append( translateMacros( sCondition, aoParameters, aiNextParameter, lParameters ) ).append( ')' );
				}
				i = sSQL.indexOf( ')', iConditionEnd ) + 1;
			}
			else if ( fWordStart && sSQL.regionMatches( true, i, "IF", 0, 2 ) && sSQL.substring( i + 2 ).trim().startsWith( "(" ) )
			{
				// the three arguments, split at the commas outside parentheses
				List<String> lArguments = new ArrayList<String>();
				int iDepth = 0;
				int iArgumentStart = sSQL.indexOf( '(', i ) + 1;
				for ( i = iArgumentStart; iDepth >= 0; i++ )
				{
					char cArgument = sSQL.charAt( i );
					iDepth += ( cArgument == '(' ) ? 1 : ( cArgument == ')' ) ? -1 : 0;
					if ( iDepth < 0 || ( iDepth == 0 && cArgument == ',' ) )
					{
						lArguments.add( translateMacros( sSQL.substring( iArgumentStart, i ), aoParameters, aiNextParameter, lParameters ) );
						iArgumentStart = i + 1;
					}
				}
				sb.append( "CASE WHEN " ).append( lArguments.get( 0 ) ).append( " THEN " ).append( lArguments.get( 1 ) )
						.append( " ELSE " ).append( lArguments.get( 2 ) ).append( " END" );
			}
			else
			{
				if ( c == '?' && aoParameters != null )
				{
					lParameters.add( aoParameters[ aiNextParameter[0]++ ] );
				}
				sb.append( c );
				i++;
			}
		}
		return sb.toString();
	}

	public int[] executeBatchPostgreSQL( IDatabase db, Connection cn, Object aaoParameters[][] )
			throws SQLException, ApplicationException
	{
		throw new UnsupportedOperationException( "a query cannot be run as a batch" );
	}

	public int[] executeBatchPostgreSQL( IDatabase db, Connection cn )
			throws SQLException, ApplicationException
	{
		throw new UnsupportedOperationException( "a query cannot be run as a batch" );
	}

	@Override
	public void notifyObjectCacheOfInvalidations( Connection cnDatabase, ObjectCache cache, Object[] oParameters )
	{
		// a query invalidates nothing
	}
}
// end class QueryProcedure
