/*
 * Handles multipart uploads that attach a file, with an optional description, to an issue. The
 * handler authenticates, parses the form with commons-fileupload and takes the Description field
 * and the file part. It validates them, answering 400 with the exception's stack trace as the body
 * on failure, then checks the add-attachment permission and passes the metadata and the input
 * stream to Issue.addAttachment. Success is answered with 204 and no body.
 */
package com.valdalor.webapp.ketura.rest.resources;

import com.valdalor.application.ApplicationException;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.webapp.ketura.api.Issue;
import com.valdalor.webapp.ketura.constants.Permission;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;

@Path("/Issues/{IssueId:[0-9]+}/Attachments")
@Produces("text/plain")
public class IssueAttachmentsResource extends BaseResource {

	private final static int MAX_CONTENT_TYPE_LENGTH = 255;
	
	@POST
    @Consumes("multipart/form-data")
    public Response postIssueAttachment(@Context ServletContext context, @Context HttpServletRequest request, @PathParam("IssueId") int iIssueId) {
	    authenticateUser(context, request);

		ServletFileUpload uploader = new ServletFileUpload(new DiskFileItemFactory());
		// The limit is 10485760 bytes (10 × 1024 × 1024). A larger part makes parsing fail, and
		// parseRequest turns that failure into a 500.
		uploader.setFileSizeMax(10485760L);
		uploader.setHeaderEncoding("UTF-8");		
		Iterator<FileItem> uploadFiles = parseRequest(request, uploader);
		
		String sDescription = null;
		String sFileName = null;
		String sContentType = null;
		long iFileSize = 0;
		InputStream fileContent = null;
		// If several file parts are sent, each one overwrites the values from the previous one, so
		// the last part is used.
		while (uploadFiles.hasNext()) {
			FileItem currentItem = uploadFiles.next();
			if (currentItem.isFormField()) {
				if (currentItem.getFieldName().equals("Description")) {
					try {
						sDescription = currentItem.getString("UTF-8").trim();
					}
					catch (UnsupportedEncodingException e) {
						assert false;
						throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
					}
				}
				else {
					// ignore other fields
				}
			}
			else {
				// Strips any client path by cutting after the last slash, backslash or colon, so
				// C:\docs\a.txt becomes a.txt.
				int iLastSlashLoc = StringUtils.lastIndexOfAny(currentItem.getName(), new String[] {"/", "\\", ":"});
				sFileName = iLastSlashLoc == -1 ? currentItem.getName() : currentItem.getName().substring(iLastSlashLoc + 1);
				sContentType = currentItem.getContentType();
				iFileSize = currentItem.getSize();
				try {
					fileContent = currentItem.getInputStream();
				}
				catch (IOException e) {
					throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
				}
			}
		}

		try {
			sDescription = ValueVerifier.parseParameterValueAsString("Description", sDescription, 255, false, true);
			
			// Check that a file was sent and its name (with the path removed) is not empty
			if (sFileName == null || sFileName.length() == 0) {
				throw new ApplicationException(-12034);
			}
			
			// A missing content type is allowed; a present one must have 1 to 255 characters.
			if (sContentType != null && (sContentType.length() == 0 || sContentType.length() > MAX_CONTENT_TYPE_LENGTH)) {
				throw new ApplicationException(-10000, "If not null, sContentType must not be an empty string or too long.");
			}
			
			// Rejects empty files as well as files above the same 10485760-byte limit given to the
			// uploader.
			if (iFileSize < 1 || iFileSize > 10485760L) {
				throw new ApplicationException(-12034);
			}
			
		}
		catch (ApplicationException exeApp) {	
			StringWriter exceptionWriter = new StringWriter();
			exeApp.printStackTrace(new PrintWriter(exceptionWriter));
			// The ApplicationException results in a 400 error being sent back to the client.
			Response errorResponse = Response.status(Response.Status.BAD_REQUEST).entity(exceptionWriter.toString()).build();
			throw new WebApplicationException(exeApp, errorResponse);
		}

		try {
		    // The permission is checked only after the body has been parsed and validated, so a
		    // malformed request gets 400 before any permission check.
		    checkUserHasPermission(context, request, Permission.PERMISSION_ADD_ISSUE_ATTACHMENTS);
		    
		    Issue.addAttachment(getDatabase(request), getConnection(request), Localization.getPreferredSupportedLocaleFromRequest(context, request), iIssueId, sFileName, sDescription, sContentType, iFileSize, fileContent, getAuthenticatedUser(context, request));
		} catch (SQLException e) {
		    throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
		} catch (ApplicationException e) {
		    throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
		// 204 tells the client the attachment was added and that no body follows.
		return Response.noContent().build();
    }
	
	/**
	 * Any parse failure, including a part over the size limit, comes back to the client as a 500.
	 */
	private Iterator<FileItem> parseRequest(HttpServletRequest request, ServletFileUpload uploader) {
		try {
			List<FileItem> requestItems = uploader.parseRequest(request);
			return requestItems.iterator();
		}
		catch (FileUploadException e) {			
			throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}
}
