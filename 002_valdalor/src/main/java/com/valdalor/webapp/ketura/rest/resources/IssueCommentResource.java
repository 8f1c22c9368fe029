/*
 * Adds a comment to an issue from a form-encoded CommentText field. After Basic authentication the
 * text goes through ValueVerifier with a limit of 15728640 (15 × 1024 × 1024), and a rejected
 * value gets 400 with the exception's stack trace as the body. The handler then checks the
 * add-comment permission, creates the comment and commits the request's connection. SQL and
 * application errors map to 500, and success is answered with 204.
 */
package com.valdalor.webapp.ketura.rest.resources;

import com.valdalor.application.ApplicationException;
import com.valdalor.webapp.ketura.api.Issue;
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

@Path("/Issues/{IssueId:[0-9]+}/Comments")
@Produces("text/plain")
public class IssueCommentResource extends BaseResource {

    @POST
    @Consumes("application/x-www-form-urlencoded")
    public Response postIssueComment(@Context ServletContext context, @Context HttpServletRequest request, @PathParam("IssueId") int iIssueId, @FormParam("CommentText") String sCommentText) {
        authenticateUser(context, request);

        // Validate the comment text.
        String sNewCommentText;
        try {
            sNewCommentText = ValueVerifier.parseParameterValueAsString("CommentText", sCommentText, 15728640, false, true);
        }
        catch (ApplicationException exeApp) {  
            StringWriter exceptionWriter = new StringWriter();
            exeApp.printStackTrace(new PrintWriter(exceptionWriter));
            // The ApplicationException results in a 400 error being sent back to the client.
            Response errorResponse = Response.status(Response.Status.BAD_REQUEST).entity(exceptionWriter.toString()).build();
            throw new WebApplicationException(exeApp, errorResponse);
        }
        
        try {
            checkUserHasPermission(context, request, Permission.PERMISSION_ADD_COMMENT_TO_ISSUE);
            Issue.createIssueComment(getDatabase(request), getConnection(request), getAuthenticatedUser(context, request), iIssueId, sNewCommentText);
            // Commits so the new comment is stored before 204 is sent; if the permission check or
            // the creation throws, the commit is skipped.
            getDatabase(request).commit(getConnection(request));
        } catch (SQLException e) {
            throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
        } catch (ApplicationException e) {
            throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }

        return Response.noContent().build();
    }
}
