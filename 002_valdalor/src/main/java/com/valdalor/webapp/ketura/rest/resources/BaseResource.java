/*
 * Common base for the REST resources. It reads the per-request database and JDBC connection that
 * the servlet stores as request attributes, authenticates the caller from an HTTP Basic
 * Authorization header and checks permissions. Failures are reported by throwing
 * WebApplicationException: 401 with a challenge for missing or wrong credentials, 500 for SQL or
 * application errors. The authenticated user id is cached in an instance field, so
 * getAuthenticatedUser authenticates again only while that field is still null.
 */
package com.valdalor.webapp.ketura.rest.resources;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.servlet.RestAPIServlet;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import net.sourceforge.iharder.base64.Base64;

public abstract class BaseResource {

    /**
     * Null until authenticateUser succeeds; afterwards it holds the id returned by
     * User.canAuthenticate.
     */
    private Integer m_iAuthenticatedUserId = null;
    
    protected final IDatabase getDatabase(HttpServletRequest request) {
        if (request == null) {
            throw new NullPointerException("request must not be null");
        }

        // Returns null if the servlet did not set the attribute.
        return (IDatabase) request.getAttribute(RestAPIServlet.DATABASE_ATTRIBUTE_NAME);
    }


    protected final Connection getConnection(HttpServletRequest request) {
        if (request == null) {
            throw new NullPointerException("request must not be null");
        }

        return (Connection) request.getAttribute(RestAPIServlet.CONNECTION_ATTRIBUTE_NAME);
    }
    
    /**
     * Never returns normally: it always throws a 401 response carrying a Basic challenge. This is
     * why the callers below can go on using a value right after the check that sends the
     * challenge.
     */
    private void sendChallengeRequest() {
        Response.ResponseBuilder builder = Response.status(Response.Status.UNAUTHORIZED);
        builder.header("WWW-Authenticate", "Basic realm=\"Ketura\"");
        throw new WebApplicationException(builder.build());
    }
    
    /**
     * Authenticates a user from the Basic authorization header, throwing a WebApplicationException if required.
     * @param context
     * @param request
     */
    protected final void authenticateUser(ServletContext context, HttpServletRequest request) {
        String sAuthorizationField = request.getHeader("Authorization");
        if (sAuthorizationField == null) {
            sendChallengeRequest();
        }
        
        int iSpaceLocation = sAuthorizationField.indexOf(' ');
        if (iSpaceLocation == -1) {
            sendChallengeRequest();
        }
        
        // Splits the header at its first space, so "Basic <token>" gives the method Basic and
        // everything after the space as the token.
        String sAuthorizationMethod = sAuthorizationField.substring(0, iSpaceLocation);
        String sAuthorizationToken = sAuthorizationField.substring(iSpaceLocation + 1);
        
        if (sAuthorizationMethod.compareToIgnoreCase("Basic") != 0) {
            sendChallengeRequest();
        }
        
        String sCombinedUserName;
        try {
            sCombinedUserName = new String(Base64.decode(sAuthorizationToken), "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            // never happens
            throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
        
        // The decoded "name:secret" text must split into exactly two parts; anything else is
        // challenged again.
        String[] sUserNameParts = sCombinedUserName.split(":");
        if (sUserNameParts.length != 2) {
            sendChallengeRequest();
        }
        
        try {
            m_iAuthenticatedUserId = User.canAuthenticate(getDatabase(request), getConnection(request), sUserNameParts[0], sUserNameParts[1]);
        } catch (SQLException e) {
            throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
        } catch (ApplicationException e) {
            throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
        // Wrong credentials are challenged again.
        if (m_iAuthenticatedUserId == null) {
            sendChallengeRequest();
        }
    }
    
    /**
     * Returns the Id of the authenticated user, authenticating automatically if needed
     * @param context
     * @param request
     * @return
     */
    protected final Integer getAuthenticatedUser(ServletContext context, HttpServletRequest request) {
        if (request == null) {
            throw new NullPointerException("request must not be null");
        }
        // Authenticates only on the first call for this resource instance; later calls return the
        // cached id without reading the header again.
        if (m_iAuthenticatedUserId == null) {
            authenticateUser(context, request);
        }
        return m_iAuthenticatedUserId;
    }
    
    /**
     * Determines whether the user has a permission. Throws a WebApplicationException if they do not.
     * @param context
     * @param request
     * @param permission
     * @throws SQLException
     * @throws ApplicationException
     */
    protected final void checkUserHasPermission(ServletContext context, HttpServletRequest request, Permission permission)
            throws SQLException, ApplicationException {
        // getAuthenticatedUser may itself throw the 401 challenge. A known user who lacks the
        // permission gets a plain 401 without a challenge header.
        if (!User.hasPermission(getDatabase(request), getConnection(request), getAuthenticatedUser(context, request), permission.getPermissionId())) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
    }
}
