package com.valdalor.webapp.ketura.servlet;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Parses and verifies Ketura's request parameter values.
 */
public class ValueVerifier
{
	/**
	 * Parses the values of one parameter as work values: whole numbers,
	 * possibly written with the grouping separator, within a range.
	 * 
	 * @param values the parameter's values, or null if the parameter is absent
	 * @param parameterName the name of the parameter, used in error messages
	 * @param required if true, the parameter must be present
	 * @param notEmptyIfPresent if true, an empty value is not permitted
	 * @param minimum the smallest value permitted
	 * @param maximum the largest value permitted
	 * @param groupingSeparator the grouping (thousands) separator
	 * @return null if the parameter is absent, else its work values, an empty
	 *   value being returned as null
	 * 
	 * @throws ApplicationException if a constraint violation is detected
	 */
	public static Long[] parseParameterValuesAsWorkValuesWithinRangeHelper(IDatabase database,
		Connection connection, String[] values, String parameterName, boolean required,
		boolean notEmptyIfPresent, int minimum, int maximum, char groupingSeparator)
		throws ApplicationException, SQLException
	{
		final String[] stringValues = com.valdalor.appserver.http.request.ValueVerifier.
			parseParameterValuesAsStringsHelper(values, parameterName, Integer.MAX_VALUE,
				required, notEmptyIfPresent);
		if (stringValues == null)
		{
			return null;
		}
		final Long[] workValues = new Long[stringValues.length];
		for (int i = 0; i < stringValues.length; i++)
		{
			if (stringValues[i] == null)
			{
				continue;
			}
			final String digits = stringValues[i].trim().replace(String.valueOf(groupingSeparator), "");
			final long workValue;
			try
			{
				workValue = Long.parseLong(digits);
			}
			catch (NumberFormatException exception)
			{
				throw new ApplicationException(-10000, "The parameter \"" + parameterName
					+ "\" must be a whole number.", exception);
			}
			if (workValue < minimum || workValue > maximum)
			{
				throw new ApplicationException(-10000, "The parameter \"" + parameterName
					+ "\" must lie between " + minimum + " and " + maximum + ".");
			}
			workValues[i] = Long.valueOf(workValue);
		}
		return workValues;
	}

	/**
	 * The parameter of the page's date-range control: DATE_RANGE_ALL_TIME, or DATE_RANGE_CUSTOM
	 * for the days from DATE_RANGE_FROM_PARAMETER_NAME to DATE_RANGE_TO_PARAMETER_NAME
	 * (yyyy-MM-dd, both included).
	 */
	public static final String DATE_RANGE_PARAMETER_NAME = "ktDateRange";
	public static final String DATE_RANGE_FROM_PARAMETER_NAME = "ktDateRangeFrom";
	public static final String DATE_RANGE_TO_PARAMETER_NAME = "ktDateRangeTo";
	public static final String DATE_RANGE_ALL_TIME = "alltime";
	public static final String DATE_RANGE_CUSTOM = "custom";

	private static final String DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * A range of time; both ends are null for all time.
	 */
	public static class DateRange
	{
		private final Timestamp m_from;
		private final Timestamp m_to;

		public DateRange(Timestamp from, Timestamp to)
		{
			m_from = from;
			m_to = to;
		}

		/**
		 * Returns the first instant of the range, or null for all time.
		 */
		public Timestamp getApplicationFromAsTimestamp()
		{
			return m_from;
		}

		/**
		 * Returns the last instant of the range, or null for all time.
		 */
		public Timestamp getApplicationToAsTimestamp()
		{
			return m_to;
		}
	}

	/**
	 * Parses the page's date-range control from the request; the values it does not give are those
	 * kept in the logged-on user's properties for the page, and the values given are kept there.
	 * Without any, the range is all time.
	 * 
	 * @throws ApplicationException if the control's values are not a range
	 */
	public static DateRange parseParameterDateRangeControlUsingAndUpdatingUserProperties(IDatabase database,
		Connection connection, HttpServletRequest request, ServletContext servletContext)
		throws ApplicationException, SQLException
	{
		final String dateRange = com.valdalor.appserver.http.request.ValueVerifier.parseParameterOrUserPropertyValueAsString(
			request, DATE_RANGE_PARAMETER_NAME, DATE_RANGE_ALL_TIME.length(), false, false);
		if (dateRange == null || dateRange.equals(DATE_RANGE_ALL_TIME))
		{
			return new DateRange(null, null);
		}
		if (!dateRange.equals(DATE_RANGE_CUSTOM))
		{
			throw new ApplicationException(-10000, "The parameter \"" + DATE_RANGE_PARAMETER_NAME + "\" must be \""
				+ DATE_RANGE_ALL_TIME + "\" or \"" + DATE_RANGE_CUSTOM + "\".");
		}
		final Timestamp from = parseDate(request, DATE_RANGE_FROM_PARAMETER_NAME);
		final Calendar to = Calendar.getInstance();
		to.setTime(parseDate(request, DATE_RANGE_TO_PARAMETER_NAME));
		// the range ends with the last instant of the "to" day
		to.add(Calendar.DATE, 1);
		to.add(Calendar.MILLISECOND, -1);
		if (to.getTimeInMillis() < from.getTime())
		{
			throw new ApplicationException(-10000, "The date range ends before it starts.");
		}
		return new DateRange(from, new Timestamp(to.getTimeInMillis()));
	}

	/**
	 * Returns the start of the day given by the parameter or the user property.
	 */
	private static Timestamp parseDate(HttpServletRequest request, String parameterName)
		throws ApplicationException, SQLException
	{
		final String date = com.valdalor.appserver.http.request.ValueVerifier.parseParameterOrUserPropertyValueAsString(
			request, parameterName, DATE_FORMAT.length(), true, true);
		final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		format.setLenient(false);
		try
		{
			return new Timestamp(format.parse(date).getTime());
		}
		catch (ParseException exception)
		{
			throw new ApplicationException(-10000, "The parameter \"" + parameterName + "\" must be a date written "
				+ DATE_FORMAT + ".", exception);
		}
	}
}
