package com.valdalor.application;

import java.util.HashMap;
import java.util.Map;

/**
 * An exception raised by the application itself, identified by a negative error code. The message
 * of a code given without text comes from the table of known codes.
 */
public class ApplicationException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** messages of the error codes the application raises without text */
	private static final Map<Integer, String> ERROR_MESSAGES = new HashMap<Integer, String>();
	static
	{
		ERROR_MESSAGES.put( Integer.valueOf( -1 ), "An internal error occurred." );
		ERROR_MESSAGES.put( Integer.valueOf( -205 ), "The database reported a deadlock; please try again." );
		ERROR_MESSAGES.put( Integer.valueOf( -10000 ), "An unexpected error occurred." );
		ERROR_MESSAGES.put( Integer.valueOf( -11045 ), "The upgrade of the database schema failed." );
		ERROR_MESSAGES.put( Integer.valueOf( -12034 ), "The attachment is missing, empty or has no file name." );
	}

	private final int m_iErrorCode;

	public ApplicationException( int iErrorCode )
	{
		this( iErrorCode, messageFor( iErrorCode ) );
	}

	public ApplicationException( int iErrorCode, String sMessage )
	{
		super( sMessage );
		m_iErrorCode = iErrorCode;
	}

	public ApplicationException( int iErrorCode, Throwable cause )
	{
		this( iErrorCode, messageFor( iErrorCode ) + ( cause == null ? "" : " " + cause ), cause );
	}

	public ApplicationException( int iErrorCode, String sMessage, Throwable cause )
	{
		super( sMessage, cause );
		m_iErrorCode = iErrorCode;
	}

	/**
	 * Returns the error code.
	 */
	public int getErrorCode()
	{
		return m_iErrorCode;
	}

	private static String messageFor( int iErrorCode )
	{
		String sMessage = ERROR_MESSAGES.get( Integer.valueOf( iErrorCode ) );
		return "[" + iErrorCode + "] " + ( sMessage == null ? "Application error." : sMessage );
	}
}
