package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.webapp.ketura.constants.Constants;
import com.valdalor.webapp.ketura.servlet.RestAPIServlet;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Users of Ketura (tblUsers).
 */
public class User
{
	/**
	 * Returns the one-way hash stored as tblUsers.PasswordHash: SHA-256 of the UTF-8 text, as 64
	 * lower-case hex digits.
	 */
	public static String getMessageHash( String sMessage ) throws SQLException, ApplicationException
	{
		try
		{
			byte abHash[] = MessageDigest.getInstance( "SHA-256" ).digest( sMessage.getBytes( StandardCharsets.UTF_8 ) );
			StringBuilder sb = new StringBuilder( abHash.length * 2 );
			for ( int i = 0; i < abHash.length; i++ )
			{
				sb.append( Character.forDigit( ( abHash[i] >> 4 ) & 0xf, 16 ) ).append( Character.forDigit( abHash[i] & 0xf, 16 ) );
			}
			return sb.toString();
		}
		catch ( NoSuchAlgorithmException e )
		{
			throw new ApplicationException( -1, "SHA-256 is not available.", e );
		}
	}

	/**
	 * The HTTP session attribute holding the id of the logged-on user.
	 */
	public static final String LOGGED_ON_USER_ID_SESSION_ATTRIBUTE_NAME = "ktLoggedOnUserId";

	private static final String SQL_GET_USER_PROPERTY =
			"SELECT Value FROM tblUserProperties WHERE UserId = ? AND Name = ? AND Location = ?";
	private static final String SQL_UPDATE_USER_PROPERTY =
			"UPDATE tblUserProperties SET Value = ? WHERE UserId = ? AND Name = ? AND Location = ?";
	private static final String SQL_INSERT_USER_PROPERTY =
			"INSERT INTO tblUserProperties (UserId, Name, Location, Value) VALUES (?, ?, ?, ?)";

	/**
	 * Returns the id of the user logged on in the request's HTTP session.
	 *
	 * @throws ApplicationException if no user is logged on
	 */
	public static Integer getLoggedOnUserId( HttpServletRequest request ) throws ApplicationException
	{
		HttpSession session = request.getSession( false );
		Integer iUserId = ( session == null ) ? null : (Integer)session.getAttribute( LOGGED_ON_USER_ID_SESSION_ATTRIBUTE_NAME );
		if ( iUserId == null )
		{
			throw new ApplicationException( -10000, "No user is logged on." );
		}
		return iUserId;
	}

	/**
	 * Returns the logged-on user's property kept at the location (a page, see
	 * RequestUtilities.getLocation), or sDefaultValue if none is kept. The request's database and
	 * connection are RestAPIServlet's request attributes.
	 */
	public static String getUserProperty( HttpServletRequest request, String sName, String sDefaultValue, String sLocation )
			throws SQLException, ApplicationException
	{
		IDatabase db = (IDatabase)request.getAttribute( RestAPIServlet.DATABASE_ATTRIBUTE_NAME );
		QueryProcedure proc = new QueryProcedure( SQL_GET_USER_PROPERTY, Connection.TRANSACTION_NONE );
		try
		{
			db.execute( (Connection)request.getAttribute( RestAPIServlet.CONNECTION_ATTRIBUTE_NAME ), proc,
					new Object[] { getLoggedOnUserId( request ), sName, sLocation } );
			ResultSet rs = proc.getResultSet();
			return rs.next() ? rs.getString( 1 ) : sDefaultValue;
		}
		finally
		{
			proc.close();
		}
	}

	/**
	 * Keeps the logged-on user's property at the location, replacing the value kept before. It is
	 * stored when the request's connection is committed.
	 */
	public static void setUserProperty( HttpServletRequest request, String sName, String sValue, String sLocation )
			throws SQLException, ApplicationException
	{
		IDatabase db = (IDatabase)request.getAttribute( RestAPIServlet.DATABASE_ATTRIBUTE_NAME );
		Connection cn = (Connection)request.getAttribute( RestAPIServlet.CONNECTION_ATTRIBUTE_NAME );
		Integer iUserId = getLoggedOnUserId( request );
		if ( Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_UPDATE_USER_PROPERTY,
				new Object[] { sValue, iUserId, sName, sLocation }, false ) == 0 )
		{
			Utils.executeUpdateProcedureAndReturnRowCount( db, cn, SQL_INSERT_USER_PROPERTY,
					new Object[] { iUserId, sName, sLocation, sValue }, true );
		}
	}

	private static final String SQL_GET_AUTHENTICATED_USER_ID =
			"SELECT UserId FROM tblUsers WHERE UserName = ? AND PasswordHash = ? AND Active = ?";
	private static final String SQL_HAS_PERMISSION =
			"SELECT COUNT(*) FROM tblUsers u INNER JOIN tblGroupPermissions gp ON gp.GroupId = u.GroupId"
			+ " WHERE u.UserId = ? AND gp.PermissionId = ?";
	private static final String SQL_GET_USER_ID_BY_USER_NAME = "SELECT UserId FROM tblUsers WHERE UserName = ?";

	/**
	 * Returns the id of the active user with the user name and password, or null if there is none.
	 */
	public static Integer canAuthenticate( IDatabase db, Connection cn, String sUserName, String sPassword )
			throws SQLException, ApplicationException
	{
		return getIntegerOrNull( db, cn, SQL_GET_AUTHENTICATED_USER_ID,
				new Object[] { sUserName, getMessageHash( sPassword ), Constants.USER_ACTIVE_FLAG } );
	}

	/**
	 * Returns whether the user's group holds the permission; false for no user.
	 */
	public static boolean hasPermission( IDatabase db, Connection cn, Integer iUserId, int iPermissionId )
			throws SQLException, ApplicationException
	{
		if ( iUserId == null )
		{
			return false;
		}
		return getIntegerOrNull( db, cn, SQL_HAS_PERMISSION, new Object[] { iUserId, Integer.valueOf( iPermissionId ) } ).intValue() > 0;
	}

	/**
	 * Returns the id of the user with the user name.
	 *
	 * @throws ApplicationException if there is no such user
	 */
	public static Integer getUserIdByUserName( IDatabase db, Connection cn, String sUserName ) throws SQLException, ApplicationException
	{
		Integer iUserId = getIntegerOrNull( db, cn, SQL_GET_USER_ID_BY_USER_NAME, new Object[] { sUserName } );
		if ( iUserId == null )
		{
			throw new ApplicationException( -10000, "There is no user named \"" + sUserName + "\"." );
		}
		return iUserId;
	}

	/**
	 * Returns the first column of the query's first row as an Integer, or null if there is no row.
	 */
	private static Integer getIntegerOrNull( IDatabase db, Connection cn, String sSQL, Object aoParameters[] )
			throws SQLException, ApplicationException
	{
		QueryProcedure proc = new QueryProcedure( sSQL, Connection.TRANSACTION_NONE );
		try
		{
			db.execute( cn, proc, aoParameters );
			ResultSet rs = proc.getResultSet();
			return rs.next() ? Integer.valueOf( rs.getInt( 1 ) ) : null;
		}
		finally
		{
			proc.close();
		}
	}
}
// end class User
