package com.valdalor.webapp.ketura.xmlgen;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.xml.KtDataItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers shared by Ketura's SAX generators.
 */
public class XMLGeneratorUtils
{
	/**
	 * Separates the project plan id from the milestone id in the value of a milestone option,
	 * written "projectPlanId:milestoneId"; either id may be left empty.
	 */
	private static final String MILESTONE_OPTION_SEPARATOR = ":";

	/**
	 * Returns the id of the user whose data the item shows: the one held by the request parameter
	 * that the data item's object id attribute names or, if the request does not give it, the
	 * logged-on user's; null if the item names no parameter.
	 */
	public static Integer getPossiblyNullIntegerObjectIdValueOfAttributeFor(HttpServletRequest request, KtDataItem dataItem)
		throws ApplicationException
	{
		final String parameterName = dataItem.getAttribute(KtDataItem.ATTRIBUTE_OBJECT_ID_PARAMETER_NAME);
		if (parameterName == null)
		{
			return null;
		}
		final Integer objectId = parseId(request.getParameter(parameterName), parameterName);
		return (objectId == null) ? User.getLoggedOnUserId(request) : objectId;
	}

	/**
	 * Returns true if the logged-on user may see the cost of work.
	 */
	public static boolean doesUserHasPermissionToViewCost(IDatabase database, Connection connection, HttpServletRequest request)
		throws SQLException, ApplicationException
	{
		return User.hasPermission(database, connection, User.getLoggedOnUserId(request),
			Permission.PERMISSION_VIEW_COST.getPermissionId());
	}

	public static Integer extractProjectPlanIdFromMilestoneOptions(String milestoneOptions)
		throws SQLException, ApplicationException
	{
		return parseId(splitMilestoneOptions(milestoneOptions)[0], "ktFilterMilestoneId");
	}

	public static Integer extractMilestoneIdFromMilestoneOptions(String milestoneOptions)
		throws SQLException, ApplicationException
	{
		return parseId(splitMilestoneOptions(milestoneOptions)[1], "ktFilterMilestoneId");
	}

	private static String[] splitMilestoneOptions(String milestoneOptions) throws ApplicationException
	{
		final String[] ids = milestoneOptions.split(MILESTONE_OPTION_SEPARATOR, -1);
		if (ids.length != 2)
		{
			throw new ApplicationException(-10000, "The milestone option \"" + milestoneOptions
				+ "\" is not written \"projectPlanId" + MILESTONE_OPTION_SEPARATOR + "milestoneId\".");
		}
		return ids;
	}

	/**
	 * Returns null for an absent or empty value.
	 */
	private static Integer parseId(String value, String parameterName) throws ApplicationException
	{
		if (value == null || value.trim().length() == 0)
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
