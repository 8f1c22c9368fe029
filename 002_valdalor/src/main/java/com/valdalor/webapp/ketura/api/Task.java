package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Tasks of issues.
 */
public class Task
{
	private static final String SQL_CREATE_TASK =
		"INSERT INTO tblTasks (IssueId, Summary, Complete, AssignedUserId, CreatorUserId, EstimatedRemainingWork, Work, "
		+ "Description) VALUES (?, ?, ?, ?, ?, ?, ?, ?) RETURNING TaskId";

	/**
	 * Creates a task of an issue.
	 * 
	 * @param reserved passed as null by the callers; not used
	 * @return the ID of the task created
	 * @throws ApplicationException if there is no such issue
	 */
	public static int createTask(IDatabase database, Connection connection, Integer creatorUserId,
		Integer assignedUserId, int issueId, Boolean complete, String summary, Long estimatedRemainingWork,
		Long work, Object reserved, String description) throws SQLException, ApplicationException
	{
		Issue.verifyIssueExists(database, connection, issueId);
		return ((Integer) Issue.getRows(database, connection, SQL_CREATE_TASK,
			new Object[] { Integer.valueOf(issueId), summary, complete, assignedUserId, creatorUserId,
				estimatedRemainingWork, work, (description == null) ? "" : description },
			"The task was not created.").getObject(0, "TaskId")).intValue();
	}
}
