package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Administration settings and facts of the installation.
 */
public class Admin
{
	/** global property holding the character that groups digits in numbers people enter */
	public static final String GLOBAL_PROPERTY_DIGIT_GROUPING_SEPARATOR = "DigitGroupingSeparator";

	private static final String SQL_GET_EARLIEST_EVENT_DATE_TIME = "SELECT MIN(EventDateTime) FROM tblEvents";

	public static char getDigitGroupingSeparator( IDatabase db, Connection cn ) throws SQLException, ApplicationException
	{
		String sSeparator = GlobalProperty.getGlobalProperty( db, cn, GLOBAL_PROPERTY_DIGIT_GROUPING_SEPARATOR );
		if ( sSeparator == null || sSeparator.length() != 1 )
		{
			throw new ApplicationException( -1, "The global property " + GLOBAL_PROPERTY_DIGIT_GROUPING_SEPARATOR + " must be one character." );
		}
		return sSeparator.charAt( 0 );
	}

	/**
	 * Returns the time of the earliest recorded event, or now if none is recorded.
	 */
	public static Timestamp getTimestampOfEarliestUseOfDatabase( IDatabase db, Connection cn ) throws SQLException, ApplicationException
	{
		QueryProcedure proc = new QueryProcedure( SQL_GET_EARLIEST_EVENT_DATE_TIME, Connection.TRANSACTION_NONE );
		try
		{
			db.execute( cn, proc, null );
			ResultSet rs = proc.getResultSet();
			Timestamp earliest = rs.next() ? rs.getTimestamp( 1 ) : null;
			return earliest != null ? earliest : new Timestamp( System.currentTimeMillis() );
		}
		finally
		{
			proc.close();
		}
	}
}
// end class Admin
