package com.valdalor.appserver;

import com.valdalor.application.ApplicationException;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Date and time helpers.
 */
public class DateUtils
{
	public static final TimeZone UTC = TimeZone.getTimeZone( "UTC" );

	/**
	 * Returns a UTC calendar set to the given instant.
	 */
	public static GregorianCalendar getNewUTCGregorianCalendar( Timestamp timestamp ) throws SQLException, ApplicationException
	{
		GregorianCalendar calendar = new GregorianCalendar( UTC );
		calendar.setTimeInMillis( timestamp.getTime() );
		return calendar;
	}

	/**
	 * Returns a new calendar in the same time zone at 00:00:00.000 of the given calendar's day.
	 */
	public static GregorianCalendar getStartOfDay( GregorianCalendar calendar ) throws SQLException, ApplicationException
	{
		GregorianCalendar start = (GregorianCalendar)calendar.clone();
		start.set( Calendar.HOUR_OF_DAY, 0 );
		start.set( Calendar.MINUTE, 0 );
		start.set( Calendar.SECOND, 0 );
		start.set( Calendar.MILLISECOND, 0 );
		return start;
	}
}
// end class DateUtils
