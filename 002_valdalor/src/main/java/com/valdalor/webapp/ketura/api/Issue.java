package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.QueryProcedure;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Issues, their types, states and severities, comments and attachments.
 */
public class Issue
{
	private static final String SQL_GET_ISSUE_INFO =
		"SELECT IssueId, ComponentId, ComponentVersionId, FixedInComponentVersionId, IssueType, State, Severity, "
		+ "Summary, ComponentBuild, FixedInBuild, Description FROM tblIssues WHERE IssueId = ?";
	private static final String SQL_GET_ISSUE_TYPE_NAME = "SELECT Name FROM tblIssueTypes WHERE Id = ?";
	private static final String SQL_GET_ISSUE_STATE_TYPE_NAME = "SELECT Name FROM tblIssueStateTypes WHERE State = ?";
	private static final String SQL_GET_ISSUE_SEVERITY_TYPE_NAME = "SELECT Name FROM tblIssueSeverityTypes WHERE Id = ?";
	private static final String SQL_GET_ISSUE_TYPE_ID = "SELECT Id FROM tblIssueTypes WHERE Name = ?";
	private static final String SQL_GET_ISSUE_SEVERITY_ID = "SELECT Id FROM tblIssueSeverityTypes WHERE Name = ?";
	/**
	 * A new issue starts in the first active state.
	 */
	private static final String SQL_CREATE_ISSUE =
		"INSERT INTO tblIssues (Summary, Description, IssueType, Severity, State, ComponentId, ComponentVersionId, "
		+ "ComponentBuild, ReporterUserId, CreatedDateTime) "
		+ "VALUES (?, ?, ?, ?, (SELECT MIN(State) FROM tblIssueStateTypes WHERE IsActive = 1), ?, ?, ?, ?, CURRENT_TIMESTAMP) "
		+ "RETURNING IssueId";
	private static final String SQL_ADD_ISSUE_TO_MILESTONE =
		"INSERT INTO tblMilestoneIssues (MilestoneId, IssueId) VALUES (?, ?)";
	private static final String SQL_CREATE_ISSUE_COMMENT =
		"INSERT INTO tblIssueComments (IssueId, UserId, CreatedDateTime, CommentText) VALUES (?, ?, CURRENT_TIMESTAMP, ?)";
	private static final String SQL_ADD_ATTACHMENT =
		"INSERT INTO tblIssueAttachments (IssueId, FileName, Description, ContentType, FileSize, Content, UserId, CreatedDateTime) "
		+ "VALUES (?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)";
	private static final String SQL_GET_ISSUE_ID = "SELECT IssueId FROM tblIssues WHERE IssueId = ?";

	/**
	 * The result of createIssue.
	 */
	public static class CreateIssueResult
	{
		private final Integer m_newIssueId;

		CreateIssueResult(Integer newIssueId)
		{
			m_newIssueId = newIssueId;
		}

		/**
		 * Returns the ID of the issue created.
		 */
		public Integer getNewIssueId()
		{
			return m_newIssueId;
		}
	}

	/**
	 * Returns the issue's row: IssueId, ComponentId, ComponentVersionId,
	 * FixedInComponentVersionId, IssueType, State, Severity, Summary,
	 * ComponentBuild, FixedInBuild and Description.
	 * 
	 * @throws ApplicationException if there is no such issue
	 */
	public static InMemoryResultSet getIssueInfo(IDatabase database, Connection connection, int issueId)
		throws SQLException, ApplicationException
	{
		return getRows(database, connection, SQL_GET_ISSUE_INFO, new Object[] { Integer.valueOf(issueId) },
			"There is no issue with ID " + issueId + ".");
	}

	public static String getIssueTypeName(IDatabase database, Connection connection, Integer issueTypeId)
		throws SQLException, ApplicationException
	{
		return (String) getRows(database, connection, SQL_GET_ISSUE_TYPE_NAME, new Object[] { issueTypeId },
			"There is no issue type with ID " + issueTypeId + ".").getObject(0, "Name");
	}

	public static String getIssueStateTypeName(IDatabase database, Connection connection, Integer issueStateId)
		throws SQLException, ApplicationException
	{
		return (String) getRows(database, connection, SQL_GET_ISSUE_STATE_TYPE_NAME, new Object[] { issueStateId },
			"There is no issue state with ID " + issueStateId + ".").getObject(0, "Name");
	}

	public static String getIssueSeverityTypeName(IDatabase database, Connection connection, Integer issueSeverityId)
		throws SQLException, ApplicationException
	{
		return (String) getRows(database, connection, SQL_GET_ISSUE_SEVERITY_TYPE_NAME, new Object[] { issueSeverityId },
			"There is no issue severity with ID " + issueSeverityId + ".").getObject(0, "Name");
	}

	public static Integer getIssueTypeIdByIssueTypeName(IDatabase database, Connection connection, String issueTypeName)
		throws SQLException, ApplicationException
	{
		return (Integer) getRows(database, connection, SQL_GET_ISSUE_TYPE_ID, new Object[] { issueTypeName },
			"There is no issue type named \"" + issueTypeName + "\".").getObject(0, "Id");
	}

	public static Integer getIssueSeverityIdByIssueSeverityName(IDatabase database, Connection connection,
		String issueSeverityName) throws SQLException, ApplicationException
	{
		return (Integer) getRows(database, connection, SQL_GET_ISSUE_SEVERITY_ID, new Object[] { issueSeverityName },
			"There is no issue severity named \"" + issueSeverityName + "\".").getObject(0, "Id");
	}

	/**
	 * Creates an issue, reported by the given user, and adds it to the
	 * milestone if one is given.
	 * 
	 * @param reserved passed as null by the callers; not used
	 */
	public static CreateIssueResult createIssue(IDatabase database, Connection connection, Integer userId,
		String summary, String description, Integer issueTypeId, Integer issueSeverityId, Integer componentId,
		Integer componentVersionId, String build, Object reserved, Integer milestoneId)
		throws SQLException, ApplicationException
	{
		final Integer issueId = (Integer) getRows(database, connection, SQL_CREATE_ISSUE,
			new Object[] { summary, (description == null) ? "" : description, issueTypeId, issueSeverityId,
				componentId, componentVersionId, build, userId },
			"The issue was not created.").getObject(0, "IssueId");
		if (milestoneId != null)
		{
			Utils.executeUpdateProcedureAndReturnRowCount(database, connection, SQL_ADD_ISSUE_TO_MILESTONE,
				new Object[] { milestoneId, issueId }, true);
		}
		return new CreateIssueResult(issueId);
	}

	/**
	 * Adds a comment by the given user to an issue.
	 * 
	 * @throws ApplicationException if there is no such issue or no text
	 */
	public static void createIssueComment(IDatabase database, Connection connection, Integer userId, int issueId,
		String commentText) throws SQLException, ApplicationException
	{
		if (commentText == null)
		{
			throw new ApplicationException(-10000, "A comment must have a text.");
		}
		verifyIssueExists(database, connection, issueId);
		Utils.executeUpdateProcedureAndReturnRowCount(database, connection, SQL_CREATE_ISSUE_COMMENT,
			new Object[] { Integer.valueOf(issueId), userId, commentText }, true);
	}

	/**
	 * Stores a file attached to an issue by the given user and commits.
	 * 
	 * @param locale the locale of the request
	 * @throws ApplicationException if there is no such issue or the content
	 *   can not be read
	 */
	public static void addAttachment(IDatabase database, Connection connection, Locale locale, int issueId,
		String fileName, String description, String contentType, long size, InputStream content, Integer userId)
		throws SQLException, ApplicationException
	{
		verifyIssueExists(database, connection, issueId);
		final byte[] bytes;
		try
		{
			bytes = content.readAllBytes();
		}
		catch (IOException exception)
		{
			throw new ApplicationException(-12034, exception);
		}
		Utils.executeUpdateProcedureAndReturnRowCount(database, connection, SQL_ADD_ATTACHMENT,
			new Object[] { Integer.valueOf(issueId), fileName, (description == null) ? "" : description, contentType,
				Long.valueOf(size), bytes, userId }, true);
		database.commit(connection);
	}

	/**
	 * @throws ApplicationException if there is no issue with the given ID
	 */
	static void verifyIssueExists(IDatabase database, Connection connection, int issueId)
		throws SQLException, ApplicationException
	{
		getRows(database, connection, SQL_GET_ISSUE_ID, new Object[] { Integer.valueOf(issueId) },
			"There is no issue with ID " + issueId + ".");
	}

	/**
	 * Runs a query and returns its rows.
	 * 
	 * @param messageIfNoRows the message of the exception thrown if there are no rows
	 * @throws ApplicationException if the query returns no rows
	 */
	static InMemoryResultSet getRows(IDatabase database, Connection connection, String sql, Object[] parameters,
		String messageIfNoRows) throws SQLException, ApplicationException
	{
		final QueryProcedure procedure = new QueryProcedure(sql, Connection.TRANSACTION_NONE);
		try
		{
			database.execute(connection, procedure, parameters);
			final InMemoryResultSet rows = procedure.getInMemoryResultSet(database);
			if (rows.getRowCount() == 0)
			{
				throw new ApplicationException(-10000, messageIfNoRows);
			}
			return rows;
		}
		finally
		{
			procedure.close();
		}
	}
}
