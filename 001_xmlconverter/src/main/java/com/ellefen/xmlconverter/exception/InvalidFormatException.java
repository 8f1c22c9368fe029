package com.ellefen.xmlconverter.exception;

/**
 * The <code>InvalidFormatException</code> is thrown when the native input is not in the expected format.
 */
public class InvalidFormatException extends ConverterException
{
	public InvalidFormatException (String message)
	{
		super (message);
	}

	public InvalidFormatException (String message, Throwable cause)
	{
		super (message, cause);
	}
}
