/*
 * Maps issue-topic components and their versions between IDs and names. Each method passes its
 * SQL, parameters and an error text to Issue.getRows, which runs the query, closes it and throws
 * ApplicationException with that text when no row comes back. So none of these methods returns
 * null for a missing row. Single values are read from row 0 by column name.
 */
package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Components (shown to clients as issue topics) and their versions.
 */
public class Component
{
	private static final String SQL_GET_COMPONENT_INFO = "SELECT ComponentId, Name FROM tblComponents WHERE ComponentId = ?";
	private static final String SQL_GET_COMPONENT_VERSION =
		"SELECT Name FROM tblComponentVersions WHERE ComponentVersionId = ?";
	private static final String SQL_GET_COMPONENT_ID = "SELECT ComponentId FROM tblComponents WHERE Name = ?";
	/**
	 * Version names are matched within one component, so the same name under two components gives
	 * two different IDs.
	 */
	private static final String SQL_GET_COMPONENT_VERSION_ID =
		"SELECT ComponentVersionId FROM tblComponentVersions WHERE Name = ? AND ComponentId = ?";

	/**
	 * Returns the component's row: ComponentId and Name.
	 * 
	 * @throws ApplicationException if there is no such component
	 */
	public static InMemoryResultSet getComponentInfo(IDatabase database, Connection connection, Integer componentId)
		throws SQLException, ApplicationException
	{
		// The whole result set is returned rather than one value, so callers read ComponentId and
		// Name from it by column.
		return Issue.getRows(database, connection, SQL_GET_COMPONENT_INFO, new Object[] { componentId },
			"There is no issue topic with ID " + componentId + ".");
	}

	/**
	 * Returns the name of a component version.
	 */
	public static String getComponentVersion(IDatabase database, Connection connection, Integer componentVersionId)
		throws SQLException, ApplicationException
	{
		// Only row 0 is read. The cast holds as long as the Name column comes back as a String.
		return (String) Issue.getRows(database, connection, SQL_GET_COMPONENT_VERSION, new Object[] { componentVersionId },
			"There is no issue topic version with ID " + componentVersionId + ".").getObject(0, "Name");
	}

	public static Integer getComponentIdByComponentName(IDatabase database, Connection connection, String componentName)
		throws SQLException, ApplicationException
	{
		// If several components share the name, row 0 wins, and which row that is depends on the
		// database's row order.
		return (Integer) Issue.getRows(database, connection, SQL_GET_COMPONENT_ID, new Object[] { componentName },
			"There is no issue topic named \"" + componentName + "\".").getObject(0, "ComponentId");
	}

	/**
	 * Returns the ID of the version with the given name within the given component.
	 */
	public static Integer getComponentVersionIdByComponentVersionName(IDatabase database, Connection connection,
		String componentVersionName, Integer componentId) throws SQLException, ApplicationException
	{
		// The parameter array must follow the placeholder order Name then ComponentId. Swapping
		// them would bind the name to the ID column.
		return (Integer) Issue.getRows(database, connection, SQL_GET_COMPONENT_VERSION_ID,
			new Object[] { componentVersionName, componentId },
			"There is no version named \"" + componentVersionName + "\".").getObject(0, "ComponentVersionId");
	}
}
