package com.valdalor.webapp.ketura.servlet;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.webapp.ketura.api.User;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Receives the logon form (UserName, Password). A user who can authenticate is kept in the HTTP
 * session as the logged-on user and sent on to the work journal; anyone else is refused.
 */
public class LogonServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	/**
	 * The page shown after logon.
	 */
	public static final String PAGE_AFTER_LOGON = "/WorkJournalF.xml";

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		final String userName = request.getParameter("UserName");
		final String password = request.getParameter("Password");
		final IDatabase database = (IDatabase) getServletContext().getAttribute(DatabaseContextListener.DATABASE_ATTRIBUTE_NAME);
		final Integer userId;
		try
		{
			final Connection connection = database.getConnection(this);
			try
			{
				userId = (userName == null || password == null) ? null : User.canAuthenticate(database, connection, userName, password);
			}
			finally
			{
				RestAPIServlet.rollbackAndClose(database, connection);
			}
		}
		catch (SQLException | ApplicationException exception)
		{
			throw new ServletException(exception);
		}

		if (userId == null)
		{
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "The user name or password is wrong.");
			return;
		}
		request.getSession(true).setAttribute(User.LOGGED_ON_USER_ID_SESSION_ATTRIBUTE_NAME, userId);
		response.sendRedirect(request.getContextPath() + PAGE_AFTER_LOGON);
	}
}
