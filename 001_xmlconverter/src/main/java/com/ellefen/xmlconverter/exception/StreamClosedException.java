package com.ellefen.xmlconverter.exception;

import java.io.IOException;

/**
 * The <code>StreamClosedException</code> is thrown when a stream is closed during conversion.
 */
public class StreamClosedException  extends IOException
{
	/**
	 * Construct an instance with a detailed error message.
	 * @param message
	 *            an error message describing how the closed stream was used.
	 */
    public StreamClosedException(String message)
    {
        super(message);
    }

	/**
	 * Construct an instance with a detailed error message and exception information.
	 * @param message
	 *            an error message describing how the closed stream was used.
	 * @param exception
	 *            an exception that caused the error.
	 */
    public StreamClosedException(String message, Throwable exception)
    {
        // Throwable allows initCause only once, and only while no cause is set; super(message)
        // leaves it unset, so the next call succeeds.
        super(message);
        initCause(exception);
    }
}
