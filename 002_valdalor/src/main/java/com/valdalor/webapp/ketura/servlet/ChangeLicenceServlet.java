/*
 * Handles the administrator's licence upload in a fixed order: it resolves the logged-on user,
 * opens a connection and checks the administer-system permission, then parses the multipart body
 * and, if asked to apply, checks the licence and stores and commits it. Anything not committed is
 * rolled back when the finally block ends the connection, so a request that fails after the
 * permission check leaves the stored licence as it was.
 */
package com.valdalor.webapp.ketura.servlet;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.licence.runtime.Licence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Receives the administrator's change licence form (multipart: the licence file FileName and the
 * form's button). With ktButtonApply the uploaded licence is checked (Licence.checkLicence) and
 * stored as the global property LICENCE_GLOBAL_PROPERTY_NAME; a licence that fails the check is
 * refused and nothing is stored. The administrator is then sent to the system administration page.
 */
public class ChangeLicenceServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	public static final String LICENCE_GLOBAL_PROPERTY_NAME = "Licence";

	public static final String PAGE_AFTER_CHANGE = "/Admin/SystemAdminF.xml";

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		final Integer userId;
		try
		{
			userId = User.getLoggedOnUserId(request);
		}
		catch (ApplicationException exception)
		{
			// Without a logged-on user the request ends here, before any connection is opened, so
			// the finally block below is never reached.
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, exception.getMessage());
			return;
		}

		final IDatabase database = (IDatabase) getServletContext().getAttribute(DatabaseContextListener.DATABASE_ATTRIBUTE_NAME);
		Connection connection = null;
		try
		{
			connection = database.getConnection(this);
			// The permission is checked before the multipart body is parsed, so an upload from
			// someone who is not an administrator is never read.
			if (!User.hasPermission(database, connection, userId, Permission.PERMISSION_ADMINISTER_SYSTEM.getPermissionId()))
			{
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "Only administrators may change the licence.");
				return;
			}

			FileItem licenceFile = null;
			boolean apply = false;
			// If several file parts are named FileName, the last one wins. A ktButtonApply field
			// counts whatever its value, and a plain form field named FileName is ignored.
			for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request))
			{
				if (item.getFieldName().equals("FileName") && !item.isFormField())
				{
					licenceFile = item;
				}
				else if (item.getFieldName().equals("ktButtonApply"))
				{
					apply = true;
				}
			}

			if (apply)
			{
				// A file part of size 0 is treated the same as no file at all.
				if (licenceFile == null || licenceFile.getSize() == 0)
				{
					throw new ApplicationException(-10000, "No licence file was uploaded.");
				}
				final byte[] licence = licenceFile.get();
				// The check runs before anything is written. If it throws, the catch below answers
				// 400 and the rollback in finally discards nothing, because nothing was stored.
				Licence.checkLicence(licence);
				GlobalProperty.setGlobalProperty(database, connection, userId, LICENCE_GLOBAL_PROPERTY_NAME,
					new String(licence, StandardCharsets.UTF_8));
				// This commit is required, because the finally block rolls back whatever is still
				// open on the connection.
				database.commit(connection);
			}
			// The redirect also happens when ktButtonApply was not sent, in which case nothing is
			// stored.
			response.sendRedirect(request.getContextPath() + PAGE_AFTER_CHANGE);
		}
		catch (ApplicationException exception)
		{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The licence was not changed. " + exception.getMessage());
		}
		catch (SQLException | FileUploadException exception)
		{
			throw new ServletException(exception);
		}
		finally
		{
			// The connection is still null when getConnection threw, so there is nothing to roll
			// back.
			if (connection != null)
			{
				RestAPIServlet.rollbackAndClose(database, connection);
			}
		}
	}
}
