/*
 * Handles a form POST that creates an issue and answers 201 Created with a Location made of the
 * request path plus the new id. Nine form fields are checked for presence, emptiness and length.
 * The topic, type and severity names are resolved to ids, and the version and milestone names only
 * when given. Any ApplicationException from checking or lookup becomes a 400 whose body is the
 * stack trace, and SQLException becomes a 500. Then the modify permission is checked, the issue is
 * created and the connection is committed, with failures there mapped to 500. The private helpers
 * wrap each lookup so that its error names the value that failed, and they keep the original error
 * code and cause.
 */
package com.valdalor.webapp.ketura.rest.resources;

import com.valdalor.application.ApplicationException;
import com.valdalor.webapp.ketura.api.Component;
import com.valdalor.webapp.ketura.api.Issue;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.constants.Permission;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/Issues")
@Produces("text/plain")
/**
 * Allows the client to post a new issue to Ketura.
 */
public class IssuesResource extends BaseResource
{
	/**
	 * Injected by JAX-RS and read only to build the Location URI of the created issue.
	 */
	@Context
	UriInfo m_uriInfo;
	
	/**
	 * Every value is checked and resolved before any permission check or write, so bad input is
	 * rejected without touching issue data.
	 */
	@POST
	@Consumes("application/x-www-form-urlencoded")
	public Response postIssue(@Context ServletContext servletContext,
		@Context HttpServletRequest request,
		@FormParam("IssueTopicName") String rawIssueTopicName,
		@FormParam("Summary") String rawSummary,
		@FormParam("IssueTopicVersion") String rawIssueTopicVersion,
		@FormParam("IssueTopicBuild") String rawIssueTopicBuild,
		@FormParam("IssueType") String rawIssueType,
		@FormParam("IssueSeverity") String rawIssueSeverity,
		@FormParam("Description") String rawDescription,
		@FormParam("ProjectName") String rawProjectName,
		@FormParam("MilestoneName") String rawMilestoneName)
	{
		// Authentication runs before any parameter is parsed.
		authenticateUser(servletContext, request);
		String issueTopicName;
		String summary;
		String issueTopicVersionName;
		String issueTopicBuildName;
		String issueTypeName;
		String issueSeverityName;
		String description;
		String projectName;
		String milestoneName;
		Integer issueTopicId;
		Integer topicVersionId;
		Integer issueTypeId;
		Integer issueSeverityId;
		Integer milestoneId;
		try
		{
			// Parse and verify parameter values.
			issueTopicName = ValueVerifier.parseParameterValueAsString("IssueTopicName", rawIssueTopicName, 128, ValueVerifier.PARAMETER_EXISTENCE_REQUIRED, ValueVerifier.PARAMETER_CAN_NOT_BE_EMPTY_IF_PRESENT);
			// The summary is required and non-empty, at most 255 characters.
			summary = ValueVerifier.parseParameterValueAsString("Summary", rawSummary, 255, ValueVerifier.PARAMETER_EXISTENCE_REQUIRED, ValueVerifier.PARAMETER_CAN_NOT_BE_EMPTY_IF_PRESENT);
			// The version must be sent but may be empty. Whether an empty value is skipped by the
			// null check below depends on what parseParameterValueAsString returns for it.
			issueTopicVersionName = ValueVerifier.parseParameterValueAsString("IssueTopicVersion", rawIssueTopicVersion, 32, ValueVerifier.PARAMETER_EXISTENCE_REQUIRED, ValueVerifier.PARAMETER_CAN_BE_EMPTY_IF_PRESENT);
			// The build is optional. A null is replaced by an empty string when the issue is
			// created.
			issueTopicBuildName = ValueVerifier.parseParameterValueAsString("IssueTopicBuild", rawIssueTopicBuild, 32, ValueVerifier.PARAMETER_EXISTENCE_NOT_REQUIRED, ValueVerifier.PARAMETER_CAN_BE_EMPTY_IF_PRESENT);
			issueTypeName = ValueVerifier.parseParameterValueAsString("IssueType", rawIssueType, 64, ValueVerifier.PARAMETER_EXISTENCE_REQUIRED, ValueVerifier.PARAMETER_CAN_NOT_BE_EMPTY_IF_PRESENT);
			issueSeverityName = ValueVerifier.parseParameterValueAsString("IssueSeverity", rawIssueSeverity, 64, ValueVerifier.PARAMETER_EXISTENCE_REQUIRED, ValueVerifier.PARAMETER_CAN_NOT_BE_EMPTY_IF_PRESENT);
			// The description is optional, but not empty when sent. Its limit is 15 * 1024 * 1024
			// = 15,728,640 characters.
			description = ValueVerifier.parseParameterValueAsString("Description", rawDescription, 15 * 1024 * 1024, ValueVerifier.PARAMETER_EXISTENCE_NOT_REQUIRED, ValueVerifier.PARAMETER_CAN_NOT_BE_EMPTY_IF_PRESENT);
			// The project and milestone must both be sent but may be empty. They are only used
			// together.
			projectName = ValueVerifier.parseParameterValueAsString("ProjectName", rawProjectName, 100, ValueVerifier.PARAMETER_EXISTENCE_REQUIRED, ValueVerifier.PARAMETER_CAN_BE_EMPTY_IF_PRESENT);
			milestoneName = ValueVerifier.parseParameterValueAsString("MilestoneName", rawMilestoneName, 100, ValueVerifier.PARAMETER_EXISTENCE_REQUIRED, ValueVerifier.PARAMETER_CAN_BE_EMPTY_IF_PRESENT);
			
			// Determine if the specified topic name refers to a topic that exists.
			issueTopicId = getComponentIdByComponentName(request, issueTopicName);
			
			// If a topic version name was specified, find the corresponding
			// internal ID. If the topic doesn't contain a version with the
			// specified name, an exception will be thrown.
			if (issueTopicVersionName != null)
			{
				// The version is looked up within the resolved topic id. The topic name is passed
				// only for the error message.
				topicVersionId = getComponentVersionIdByComponentVersionName(request, issueTopicVersionName, issueTopicId, issueTopicName);
			}
			else
			{
				// No version was given, so the issue is created without a version id.
				topicVersionId = null;
			}
			
			// Determine if the specified issue type name refers to an issue type that
			// exists.
			issueTypeId = getIssueTypeIdByIssueTypeName(request, issueTypeName);
			
			// Determine if the specified issue severity name refers to an issue
			// severity that exists.
			issueSeverityId = getIssueSeverityIdByIssueSeverityName(request, issueSeverityName);
			
			// If a project name and milestone name were specified, find the
			// corresponding internal ID. If the project name does not refer to a
			// project or the milestone name does not refer to a milestone in that
			// project, an exception will be thrown.
			if (projectName != null && milestoneName != null)
			{
				// Resolved only when both names are non-null. If either is null, the issue gets no
				// milestone.
				milestoneId = getMilestoneIdFromMilestoneName(request, projectName, milestoneName);
			}
			else
			{
				milestoneId = null;
			}
		}
		catch (ApplicationException exception)
		{
			StringWriter stringWriter = new StringWriter();
			exception.printStackTrace(new PrintWriter(stringWriter));
			// Input and lookup errors are shown to the client as 400 Bad Request with the stack
			// trace, which includes the helpers' context messages.
			Response response = Response.status(Response.Status.BAD_REQUEST).entity(stringWriter.toString()).build();
			throw new WebApplicationException(exception, response);
		}
		catch (SQLException exception)
		{
			// A database failure while resolving values becomes a 500.
			throw new WebApplicationException(exception, Response.Status.INTERNAL_SERVER_ERROR);
		}
		
		Integer issueId;
		try
		{
			// In this block an ApplicationException from the permission check maps to 500, not
			// 400.
			checkUserHasPermission(servletContext, request, Permission.PERMISSION_MODIFY_ISSUES);
			
			// The ten arguments go in the order createIssue expects, with a null in the
			// second-to-last place. The new id is taken from the returned object.
			issueId = Issue.createIssue(getDatabase(request), getConnection(request),
				getAuthenticatedUser(servletContext, request),
				summary, description, issueTypeId, issueSeverityId, issueTopicId,
				topicVersionId, (issueTopicBuildName == null) ? "" : issueTopicBuildName,
				null, milestoneId).
					getNewIssueId();
			
			// Commit database changes.
			getDatabase(request).commit(getConnection(request));
		}
		catch (SQLException exception)
		{
			// SQL errors from creation or commit become 500.
			throw new WebApplicationException(exception, Response.Status.INTERNAL_SERVER_ERROR);
		}
		catch (ApplicationException exception)
		{
			// ApplicationException from permission, creation or commit becomes 500.
			throw new WebApplicationException(exception, Response.Status.INTERNAL_SERVER_ERROR);
		}
		
		// Create and return an appropriate 201 Created response.
		return Response.created(m_uriInfo.
			getAbsolutePathBuilder().
			path(issueId.toString()).
			build()).
			build();
	}
	
	/**
	 * The assert only runs when assertions are enabled. Callers pass the parsed name, which is
	 * required and non-empty.
	 */
	private Integer getComponentIdByComponentName(HttpServletRequest request,
		String issueTopicName) throws SQLException, ApplicationException
	{
		assert issueTopicName != null;
		try
		{
			return Component.getComponentIdByComponentName(getDatabase(request),
				getConnection(request), issueTopicName);
		}
		catch (ApplicationException exception)
		{
			// The error code and cause are kept. For example, a topic Widgets yields a message
			// naming "Widgets", with the original exception as the cause.
			throw new ApplicationException(exception.getErrorCode(), "Exception occured while attempting to find issue topic named "
				+ "\"" + issueTopicName + "\". See cause for more infomation.", exception);
		}
	}
	
	/**
	 * Resolves the version id scoped to topicId and rethrows failures with both the version name
	 * and the topic name.
	 */
	private Integer getComponentVersionIdByComponentVersionName(HttpServletRequest request,
		String componentVersionName, Integer topicId, String issueTopicName) throws SQLException, ApplicationException
	{
		try
		{
			return Component.getComponentVersionIdByComponentVersionName(getDatabase(request),
				getConnection(request), componentVersionName, topicId);
		}
		catch (ApplicationException exception)
		{
			throw new ApplicationException(exception.getErrorCode(), "Exception occured while attempting to find issue topic version named "
				+ "\"" + componentVersionName + "\" in issue topic \"" + issueTopicName + "\". See cause for more infomation.", exception);
		}
	}
	
	/**
	 * Resolves a severity name to its id. On failure the error keeps its code and names the
	 * severity.
	 */
	private Integer getIssueSeverityIdByIssueSeverityName(HttpServletRequest request,
		String issueSeverityName) throws SQLException, ApplicationException
	{
		try
		{
			return Issue.getIssueSeverityIdByIssueSeverityName(getDatabase(request),
				getConnection(request), issueSeverityName);
		}
		catch (ApplicationException exception)
		{
			throw new ApplicationException(exception.getErrorCode(), "Exception occured while attempting to find issue "
				+ "severity type named \"" + issueSeverityName + "\". See cause for more infomation.", exception);
		}
	}
	
	/**
	 * Resolves an issue type name to its id, wrapping failures in the same way.
	 */
	private Integer getIssueTypeIdByIssueTypeName(HttpServletRequest request,
		String issueTypeName) throws SQLException, ApplicationException
	{
		try
		{
			return Issue.getIssueTypeIdByIssueTypeName(getDatabase(request),
				getConnection(request), issueTypeName);
		}
		catch (ApplicationException exception)
		{
			throw new ApplicationException(exception.getErrorCode(), "Exception occured while attempting to find issue "
				+ "type named \"" + issueTypeName + "\". See cause for more infomation.", exception);
		}
	}
	
	/**
	 * Resolves a milestone by project and milestone name together. On failure the message names
	 * both.
	 */
	private Integer getMilestoneIdFromMilestoneName(HttpServletRequest request,
		String projectName, String milestoneName) throws SQLException, ApplicationException
	{
		try
		{
			return Milestone.getMilestoneIdFromMilestoneName(getDatabase(request),
				getConnection(request), projectName, milestoneName);
		}
		catch (ApplicationException exception)
		{
			throw new ApplicationException(exception.getErrorCode(), "Exception occured while attempting to find milestone named "
				+ "\"" + milestoneName + "\" in project \"" + projectName + "\". See cause for more infomation.", exception);
		}
	}
}
