package com.ellefen.xmlconverter.exception;

/**
 * The <code>InternalConverterError</code> is thrown when a supposedly impossible situation arises.
 */
public class InternalConverterError extends RuntimeException
{
	/**
	 * Construct an instance with a detailed error message.
	 * @param message
	 *            an error message describing the internal error.
	 */
    public InternalConverterError(String message)
    {
        // As a RuntimeException this needs no throws clause, and catch blocks for
        // ConverterException never catch it.
        super(message);
    }

	/**
	 * Construct an instance with a detailed error message and exception information.
	 * @param message
	 *            an error message describing the internal error.
	 * @param exception
	 *            an exception that caused the error.
	 */
    public InternalConverterError(String message, Exception exception)
    {
        // The causing exception is kept so its stack trace appears with this error.
        super(message,exception);
    }
}
