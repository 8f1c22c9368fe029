package com.valdalor.webapp.ketura.rest.resources;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Contains constants and methods used to parse and verify values.
 */
public class ValueVerifier
{
	/**
	 * A parameter must exist.
	 */
	public static final boolean PARAMETER_EXISTENCE_REQUIRED = true;
	/**
	 * A parameter need not exist.
	 */
	public static final boolean PARAMETER_EXISTENCE_NOT_REQUIRED = false;
	/**
	 * If a parameter exists, it can not be empty.
	 */
	public static final boolean PARAMETER_CAN_NOT_BE_EMPTY_IF_PRESENT = true;
	/**
	 * If a parameter exists, it can be empty.
	 */
	public static final boolean PARAMETER_CAN_BE_EMPTY_IF_PRESENT = false;
	
	/**
	 * Parses the given parameter value and verifies that it meets the
	 * constraints specified.
	 * 
	 * @param parameterName the name of the parameter, used to construct error
	 *   messages
	 * @param value the parameter value that will be verified
	 * @param maximumLength the maximum number of characters that are allowed
	 * @param required if true, the parameter must be present
	 * @param notEmptyIfPresent if true, an empty string is not permitted
	 * @return the parsed value, or null if none was returned
	 * 
	 * @throws ApplicationException if a constraint violation is detected
	 */
	public static String parseParameterValueAsString(String parameterName,
		String value, final int maximumLength, final boolean required,
		final boolean notEmptyIfPresent) throws ApplicationException
	{
		// Both flags are booleans, so passing them in the wrong order still compiles. The named
		// constants keep call sites readable. A missing value is passed on as null, not as an
		// empty array, so the helper can tell absence apart.
		final String[] values = com.valdalor.appserver.http.request.ValueVerifier.
			parseParameterValuesAsStringsHelper((value != null) ? new String[] { value } : null,
				parameterName, maximumLength, required, notEmptyIfPresent);
		// A parameter that is required and may not be empty must come back with a value. This is
		// checked only when assertions are enabled.
		assert !notEmptyIfPresent || !required || values != null && values[0] != null;
		return (values == null) ? null : values[0];
	}
	
	/**
	 * Parses the given parameter's value as a work value.
	 * 
	 * @param database a reference to the database object
	 * @param connection an open database connection
	 * @param value the parameter value that will be parsed into a work value
	 * @param parameterName the name of the parameter being parsed as a work
	 *   value, used to construct error messages
	 * @param groupingSeparator the grouping (thousands) separator
	 * @param required if true, the parameter must be present
	 * @param notEmptyIfPresent if true, an empty value is not permitted
	 * @return the work value that was parsed
	 * 
	 * @throws ApplicationException if a constraint violation is detected
	 */
	public static Long parseParameterValueAsWorkValue(IDatabase database, Connection connection,
		String value, String parameterName, char groupingSeparator, boolean required,
		boolean notEmptyIfPresent) throws ApplicationException, SQLException
	{
		// Range bounds are the int limits, so values beyond int range are outside the accepted
		// range even though a Long is returned.
		final Long[] values = com.valdalor.webapp.ketura.servlet.ValueVerifier.
			parseParameterValuesAsWorkValuesWithinRangeHelper(database, connection,
				(value != null) ? new String[] { value } : null, parameterName,
				required, notEmptyIfPresent,
				Integer.MIN_VALUE, Integer.MAX_VALUE,
				groupingSeparator);
		assert !notEmptyIfPresent || !required || values != null && values[0] != null;
		return (values == null) ? null : values[0];
	}
}
