package com.valdalor.webapp.ketura.servlet;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.PostgreSQLDatabaseImpl;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.database.Upgrade;
import com.valdalor.webapp.ketura.setup.CreateDb;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Opens Ketura's database when the web application starts: creates the schema in an empty
 * database, upgrades it to the current version, commits, and puts the database into the servlet
 * context under DATABASE_ATTRIBUTE_NAME. The JDBC URL, user and password are the context
 * parameters named below.
 */
public class DatabaseContextListener implements ServletContextListener
{
	public static final String PARAMETER_JDBC_URL = "ketura.jdbc.url";
	public static final String PARAMETER_JDBC_USER = "ketura.jdbc.user";
	public static final String PARAMETER_JDBC_PASSWORD = "ketura.jdbc.password";

	/** servlet context attribute holding the IDatabase */
	public static final String DATABASE_ATTRIBUTE_NAME = "com.valdalor.webapp.ketura.database";

	/** the schema version this code works with */
	public static final int CURRENT_SCHEMA_VERSION = 38;

	private static final String SQL_COUNT_TABLE = "SELECT COUNT(*) FROM information_schema.tables"
			+ " WHERE table_schema = current_schema() AND LOWER(table_name) = LOWER(?)";

	public void contextInitialized( ServletContextEvent event )
	{
		ServletContext context = event.getServletContext();
		try
		{
			IDatabase db = new PostgreSQLDatabaseImpl( context.getInitParameter( PARAMETER_JDBC_URL ),
					context.getInitParameter( PARAMETER_JDBC_USER ), context.getInitParameter( PARAMETER_JDBC_PASSWORD ), Boolean.TRUE );
			prepareDatabase( db );
			context.setAttribute( DATABASE_ATTRIBUTE_NAME, db );
		}
		catch ( Exception e )
		{
			throw new IllegalStateException( "The Ketura database cannot be opened: " + e.getMessage(), e );
		}
	}

	/**
	 * Creates the schema if the database is empty and upgrades it to CURRENT_SCHEMA_VERSION; the
	 * work is committed.
	 *
	 * @return the schema version found before (0 for an empty database)
	 */
	public static int prepareDatabase( IDatabase db ) throws SQLException, ApplicationException
	{
		Connection cn = db.getConnection( null );
		try
		{
			int iFoundVersion = 0;
			if ( !hasTable( db, cn, "tblGlobalProperties" ) )
			{
				CreateDb.createDatabase( db, cn );
				db.commit( cn );
			}
			else
			{
				iFoundVersion = Integer.parseInt( GlobalProperty.getGlobalProperty( db, cn, "DatabaseSchemaVersion" ) );
			}
			int iVersion = Integer.parseInt( GlobalProperty.getGlobalProperty( db, cn, "DatabaseSchemaVersion" ) );
			if ( iVersion < CURRENT_SCHEMA_VERSION )
			{
				Upgrade.upgradeSchemaFromVersion( db, cn, iVersion );
				db.commit( cn );
			}
			return iFoundVersion;
		}
		finally
		{
			db.rollback( cn );
			db.close( cn );
		}
	}

	private static boolean hasTable( IDatabase db, Connection cn, String sTableName ) throws SQLException, ApplicationException
	{
		QueryProcedure proc = new QueryProcedure( SQL_COUNT_TABLE, Connection.TRANSACTION_NONE );
		try
		{
			db.execute( cn, proc, new Object[] { sTableName } );
			return proc.getIntegerResultFromFirstColumnOfFirstRow() > 0;
		}
		finally
		{
			proc.close();
		}
	}

	public void contextDestroyed( ServletContextEvent event )
	{
		IDatabase db = (IDatabase)event.getServletContext().getAttribute( DATABASE_ATTRIBUTE_NAME );
		if ( db != null )
		{
			event.getServletContext().removeAttribute( DATABASE_ATTRIBUTE_NAME );
			try
			{
				db.close();
			}
			catch ( SQLException e )
			{
				event.getServletContext().log( "Closing the Ketura database failed", e );
			}
		}
	}
}
// end class DatabaseContextListener
