package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Milestones of project plans.
 */
public class Milestone
{
	private static final String SQL_GET_MILESTONE_ID =
		"SELECT m.MilestoneId FROM tblMilestones m INNER JOIN tblProjectPlans p ON p.ProjectPlanId = m.ProjectPlanId "
		+ "WHERE p.Name = ? AND m.Name = ?";

	/**
	 * Returns the ID of the milestone with the given name within the named project.
	 * 
	 * @throws ApplicationException if there is no such milestone
	 */
	public static Integer getMilestoneIdFromMilestoneName(IDatabase database, Connection connection,
		String projectName, String milestoneName) throws SQLException, ApplicationException
	{
		return (Integer) Issue.getRows(database, connection, SQL_GET_MILESTONE_ID,
			new Object[] { projectName, milestoneName },
			"There is no milestone named \"" + milestoneName + "\" in the project \"" + projectName + "\".").
				getObject(0, "MilestoneId");
	}
}
