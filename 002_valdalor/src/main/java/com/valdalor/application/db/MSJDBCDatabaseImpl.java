package com.valdalor.application.db;

import com.valdalor.application.ApplicationException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The Microsoft SQL Server implementation, holding only what the schema upgrade calls on it.
 * The upgrade runs its SQL Server steps only when the database object is exactly of this class.
 */
public class MSJDBCDatabaseImpl
{
	/**
	 * Switches explicit inserts into the identity column of the table on or off.
	 */
	public void setIdentityInsert( IDatabase db, Connection cn, String sTableName, boolean fIdentityInsert )
			throws ApplicationException, SQLException
	{
		Statement st = cn.createStatement();
		try
		{
			// the table name cannot be a parameter
			st.execute( "SET IDENTITY_INSERT " + sTableName + ( fIdentityInsert ? " ON" : " OFF" ) );
		}
		finally
		{
			st.close();
		}
	}
}
// end class MSJDBCDatabaseImpl
