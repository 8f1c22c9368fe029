/*
 * Reads and writes named text settings of the whole installation in tblGlobalProperties. A read
 * returns the first matching value or null. A write tries an UPDATE first and falls back to an
 * INSERT when no row changed. setGlobalProperty also adds a row to tblEvents recording which user
 * changed which property. Each query runs on the caller's connection and is closed in a finally
 * block.
 */
package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.webapp.ketura.constants.EventType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Settings of the whole installation (tblGlobalProperties).
 */
public class GlobalProperty
{
	private static final String SQL_GET_GLOBAL_PROPERTY = "SELECT Value FROM tblGlobalProperties WHERE Name = ?";
	private static final String SQL_UPDATE_GLOBAL_PROPERTY = "UPDATE tblGlobalProperties SET Value = ? WHERE Name = ?";
	private static final String SQL_INSERT_GLOBAL_PROPERTY = "INSERT INTO tblGlobalProperties (Name, Value) VALUES (?, ?)";
	private static final String SQL_INSERT_EVENT =
			"INSERT INTO tblEvents (EventTypeId, FieldName, UserId, UserName, EventDateTime)"
			+ " VALUES (?, ?, ?, (SELECT UserName FROM tblUsers WHERE UserId = ?), ?)";

	/**
	 * Returns the value of the property, or null if it is not set.
	 */
	public static String getGlobalProperty( IDatabase db, Connection cn, String sName ) throws SQLException, ApplicationException
	{
		QueryProcedure proc = new QueryProcedure( SQL_GET_GLOBAL_PROPERTY, Connection.TRANSACTION_NONE );
		try
		{
			db.execute( cn, proc, new Object[] { sName } );
			ResultSet rs = proc.getResultSet();
			// A null result can mean either no row for the name or a row whose Value is NULL.
			// Callers such as Admin.getDigitGroupingSeparator treat both as unset.
			return rs.next() ? rs.getString( 1 ) : null;
		}
		finally
		{
			// Runs even when execute or reading the row throws, so the procedure is never left
			// open.
			proc.close();
		}
	}

	/**
	 * Sets (adds or replaces) the property.
	 */
	public static void setGlobalPropertyWithoutRecordingEvent( IDatabase db, Connection cn, String sName, String sValue )
			throws SQLException, ApplicationException
	{
		// An update count of 0 means no row has that name, so one is inserted. For example, the
		// first set of a name updates 0 rows and inserts, while a later set updates 1 row and
		// skips the insert.
		if ( Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_UPDATE_GLOBAL_PROPERTY, new Object[] { sValue, sName }, false ) == 0 )
		{
			Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_INSERT_GLOBAL_PROPERTY, new Object[] { sName, sValue }, true );
		}
	}

	/**
	 * Sets the property and records the change in tblEvents, naming the user who made it (null for
	 * the system).
	 */
	public static void setGlobalProperty( IDatabase db, Connection cn, Integer userId, String sName, String sValue )
			throws SQLException, ApplicationException
	{
		// The property is written before the event row, both on the same connection.
		setGlobalPropertyWithoutRecordingEvent( db, cn, sName, sValue );
		// userId is bound twice: once as UserId and once for the subquery that copies the user's
		// UserName. A null userId leaves both NULL. EventDateTime comes from the application
		// server's clock.
		Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_INSERT_EVENT,
				new Object[] { EventType.GLOBAL_PROPERTY_CHANGED.getEventTypeId(), sName, userId, userId,
						new Timestamp( System.currentTimeMillis() ) },
				true );
	}
}
// end class GlobalProperty
