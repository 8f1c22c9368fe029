package com.valdalor.webapp.ketura.rest.resources;

import com.valdalor.application.ApplicationException;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Task;
import com.valdalor.webapp.ketura.api.User;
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
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Tasks are created under an existing issue's path. The issue ID comes from the URI, not from the
 * form.
 */
@Path("/Issues/{IssueId:[0-9]+}/Tasks")
@Produces("text/plain")
/**
 * Allows the client to post a new task to Ketura.
 */
public class TasksResource extends BaseResource
{
	/**
	 * Injected by JAX-RS. Used for the Location header of the 201 response.
	 */
	@Context private UriInfo m_uriInfo;
	
	/**
	 * Creates a task under the issue in the path. The form field "UserId" carries a user name,
	 * which is resolved to an ID here.
	 */
	@POST
	@Consumes("application/x-www-form-urlencoded")
	public Response postTask(@Context ServletContext servletContext,
		@Context HttpServletRequest request,
		@PathParam("IssueId") int issueId,
		@FormParam("UserId") String rawUserName,
		@FormParam("Summary") String rawSummary,
		@FormParam("Work") String rawWork,
		@FormParam("Description") String rawDescription)
	{
		authenticateUser(servletContext, request);
		String summary;
		String description;
		Long work;
		Integer userId;
		try
		{
			// Parse and verify parameter values.
			String userName = ValueVerifier.parseParameterValueAsString("UserId", rawUserName, 32, ValueVerifier.PARAMETER_EXISTENCE_NOT_REQUIRED, ValueVerifier.PARAMETER_CAN_NOT_BE_EMPTY_IF_PRESENT);
			summary = ValueVerifier.parseParameterValueAsString("Summary", rawSummary, 255, ValueVerifier.PARAMETER_EXISTENCE_REQUIRED, ValueVerifier.PARAMETER_CAN_NOT_BE_EMPTY_IF_PRESENT);
			// The grouping separator comes from the admin settings, so work values may use the
			// configured thousands separator. Accepted values lie within int bounds although the
			// result is a Long.
			work = ValueVerifier.parseParameterValueAsWorkValue(getDatabase(request), getConnection(request), rawWork, "Work", Admin.getDigitGroupingSeparator(getDatabase(request), getConnection(request)), ValueVerifier.PARAMETER_EXISTENCE_REQUIRED, ValueVerifier.PARAMETER_CAN_NOT_BE_EMPTY_IF_PRESENT);
			description = ValueVerifier.parseParameterValueAsString("Description", rawDescription, 15 * 1024 * 1024, ValueVerifier.PARAMETER_EXISTENCE_NOT_REQUIRED, ValueVerifier.PARAMETER_CAN_NOT_BE_EMPTY_IF_PRESENT);
			// A missing or empty user name leaves the task unassigned (null user ID).
			if (userName == null || userName.length() == 0) userId = null;
			else userId = User.getUserIdByUserName(getDatabase(request), getConnection(request), userName);
		}
		catch (ApplicationException exception)
		{
			StringWriter stringWriter = new StringWriter();
			exception.printStackTrace(new PrintWriter(stringWriter));
			Response response = Response.status(Response.Status.BAD_REQUEST).entity(stringWriter.toString()).build();
			throw new WebApplicationException(exception, response);
		}
		catch (SQLException exception)
		{
			throw new WebApplicationException(exception, Response.Status.INTERNAL_SERVER_ERROR);
		}
		
		// WebApplicationException is unchecked, so the 401 thrown below passes the SQL and
		// application catches and reaches JAX-RS unchanged.
		int taskId;
		try
		{
			// Check that the user has permission to add tasks.
			Long estimatedRemainingWork;
			// Full task permission keeps the submitted work as the remaining estimate. Own-tasks
			// permission forces the remaining estimate to 0. With neither, the request gets 401.
			if (User.hasPermission(getDatabase(request), getConnection(request), getAuthenticatedUser(servletContext, request), Permission.PERMISSION_MODIFY_TASKS.getPermissionId()))
			{
				// The user has permission to modify any task so allow them to
				// specify any value for the estimated remaining work.
				estimatedRemainingWork = work;
			}
			else if (User.hasPermission(getDatabase(request), getConnection(request), getAuthenticatedUser(servletContext, request), Permission.PERMISSION_MODIFY_OWN_TASKS.getPermissionId()))
			{
				// The user has permission to modify only tasks assigned to them
				// so the estimated remaining work is set to zero.
				estimatedRemainingWork = Long.valueOf(0);
			}
			else
			{
				// The user does not have permission to add tasks.
				throw new WebApplicationException(Response.Status.UNAUTHORIZED);
			}
			
			// Create the task.
			taskId = Task.createTask(getDatabase(request), getConnection(request),
				getAuthenticatedUser(servletContext, request), userId, issueId,
				Boolean.FALSE, summary, estimatedRemainingWork, work, null,
				description
				);
			
			// Commit the database changes.
			getDatabase(request).commit(getConnection(request));
		}
		catch (SQLException exception)
		{
			throw new WebApplicationException(exception, Response.Status.INTERNAL_SERVER_ERROR);
		}
		catch (ApplicationException exception)
		{
			throw new WebApplicationException(exception, Response.Status.INTERNAL_SERVER_ERROR);
		}
		
		// Create and return an appropriate 201 Created response.
		return Response.created(m_uriInfo.
			getAbsolutePathBuilder().
			path(Integer.toString(taskId)).
			build()).
			build();
	}
}
