package com.valdalor.appserver.http.request;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.webapp.ketura.api.User;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

/**
 * Parses and verifies request parameter values.
 */
public class ValueVerifier
{
	/**
	 * Verifies the values of one parameter.
	 * 
	 * @param values the parameter's values, or null if the parameter is absent
	 * @param parameterName the name of the parameter, used in error messages
	 * @param maximumLength the maximum number of characters of each value
	 * @param required if true, the parameter must be present
	 * @param notEmptyIfPresent if true, an empty value is not permitted
	 * @return null if the parameter is absent, else its values, an empty
	 *   value being returned as null
	 * 
	 * @throws ApplicationException if a constraint violation is detected
	 */
	public static String[] parseParameterValuesAsStringsHelper(String[] values,
		String parameterName, int maximumLength, boolean required,
		boolean notEmptyIfPresent) throws ApplicationException
	{
		if (values == null)
		{
			if (required)
			{
				throw new ApplicationException(-10000, "The parameter \"" + parameterName + "\" is required.");
			}
			return null;
		}
		final String[] parsedValues = new String[values.length];
		for (int i = 0; i < values.length; i++)
		{
			final String value = values[i];
			if (value == null || value.length() == 0)
			{
				if (notEmptyIfPresent)
				{
					throw new ApplicationException(-10000, "The parameter \"" + parameterName + "\" must not be empty.");
				}
				parsedValues[i] = null;
			}
			else if (value.length() > maximumLength)
			{
				throw new ApplicationException(-10000, "The parameter \"" + parameterName + "\" must not be longer than "
					+ maximumLength + " characters.");
			}
			else
			{
				parsedValues[i] = value;
			}
		}
		return parsedValues;
	}

	/**
	 * The greatest number of characters of a whole number parameter, grouping separators included.
	 */
	private static final int MAXIMUM_INTEGER_LENGTH = 32;

	/**
	 * Parses the request parameter as a whole number, possibly written with the grouping
	 * separator.
	 * 
	 * @return null if the parameter is absent or empty, else its value
	 * 
	 * @throws ApplicationException if a constraint violation is detected
	 */
	public static Integer parseParameterValueAsInteger(HttpServletRequest request, String parameterName, boolean required,
		boolean notEmptyIfPresent, char groupingSeparator) throws ApplicationException
	{
		final String[] values = parseParameterValuesAsStringsHelper(request.getParameterValues(parameterName), parameterName,
			MAXIMUM_INTEGER_LENGTH, required, notEmptyIfPresent);
		return (values == null || values[0] == null) ? null
			: parseInteger(values[0].replace(String.valueOf(groupingSeparator), ""), parameterName);
	}

	/**
	 * Parses the value of an option (the id a select control sends) from the request parameter, or
	 * else from the user property kept for the page; see parseParameterOrUserPropertyValueAsString.
	 * 
	 * @return null if no option is chosen, else its id
	 */
	public static Integer parseParameterOrUserPropertyValueAsOption(HttpServletRequest request, String parameterName,
		boolean required) throws ApplicationException, SQLException
	{
		return parseInteger(parseParameterOrUserPropertyValueAsString(request, parameterName, MAXIMUM_INTEGER_LENGTH, required,
			false), parameterName);
	}

	/**
	 * Parses the request parameter and keeps its value as the logged-on user's property of the
	 * same name at the page's location; if the request does not give the parameter, the value kept
	 * before is used. An empty value is kept too and stands for "none".
	 * 
	 * @return null if neither gives a value, else the value
	 * 
	 * @throws ApplicationException if a constraint violation is detected
	 */
	public static String parseParameterOrUserPropertyValueAsString(HttpServletRequest request, String parameterName,
		int maximumLength, boolean required, boolean notEmptyIfPresent) throws ApplicationException, SQLException
	{
		final String location = RequestUtilities.getLocation(request);
		final String[] values = parseParameterValuesAsStringsHelper(request.getParameterValues(parameterName), parameterName,
			maximumLength, false, notEmptyIfPresent);
		String value;
		if (values != null)
		{
			value = values[0];
			User.setUserProperty(request, parameterName, (value == null) ? "" : value, location);
		}
		else
		{
			value = User.getUserProperty(request, parameterName, null, location);
			if (value != null && value.length() == 0)
			{
				value = null;
			}
		}
		if (value == null && required)
		{
			throw new ApplicationException(-10000, "The parameter \"" + parameterName + "\" is required.");
		}
		return value;
	}

	/**
	 * Returns null for null.
	 */
	private static Integer parseInteger(String value, String parameterName) throws ApplicationException
	{
		if (value == null)
		{
			return null;
		}
		try
		{
			return Integer.valueOf(value.trim());
		}
		catch (NumberFormatException exception)
		{
			throw new ApplicationException(-10000, "The parameter \"" + parameterName + "\" must be a whole number.", exception);
		}
	}
}
