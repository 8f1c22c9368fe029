package com.valdalor.webapp.ketura.servlet;

import com.valdalor.application.db.IDatabase;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.sun.jersey.spi.container.servlet.ServletContainer;

/**
 * Serves the REST resources. Each request gets its own database connection,
 * handed to the resources as request attributes; whatever the resource did
 * not commit is rolled back afterwards.
 */
public class RestAPIServlet extends ServletContainer
{
	private static final long serialVersionUID = 1L;

	/**
	 * The name of the request attribute holding the database.
	 */
	public static final String DATABASE_ATTRIBUTE_NAME = "com.valdalor.webapp.ketura.Database";

	/**
	 * The name of the request attribute holding the request's connection.
	 */
	public static final String CONNECTION_ATTRIBUTE_NAME = "com.valdalor.webapp.ketura.Connection";

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		final IDatabase database = (IDatabase) getServletContext().getAttribute(
			DatabaseContextListener.DATABASE_ATTRIBUTE_NAME);
		final Connection connection;
		try
		{
			connection = database.getConnection(this);
		}
		catch (SQLException exception)
		{
			throw new ServletException(exception);
		}
		try
		{
			request.setAttribute(DATABASE_ATTRIBUTE_NAME, database);
			request.setAttribute(CONNECTION_ATTRIBUTE_NAME, connection);
			super.service(request, response);
		}
		finally
		{
			rollbackAndClose(database, connection);
		}
	}

	/**
	 * Rolls back what was not committed on the connection and closes it; the servlets end each
	 * request's connection this way.
	 */
	static void rollbackAndClose(IDatabase database, Connection connection) throws ServletException
	{
		try
		{
			try
			{
				database.rollback(connection);
			}
			finally
			{
				database.close(connection);
			}
		}
		catch (SQLException exception)
		{
			throw new ServletException(exception);
		}
	}
}
