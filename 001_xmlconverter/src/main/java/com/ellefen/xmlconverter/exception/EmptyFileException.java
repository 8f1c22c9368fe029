package com.ellefen.xmlconverter.exception;

/**
 * The <code>EmptyFileException</code> is thrown when the starting file is blank or empty. 
 */
public class EmptyFileException extends InvalidFormatException
{
	/**
	 * Construct an instance with the name of an empty file.
	 * @param source
	 *            name of the empty file.
	 */
	public EmptyFileException(String source)
	{
		// Extending InvalidFormatException means handlers for that type also catch empty files;
		// source is the file name.
		super(source);
	}

	/**
	 * Construct an instance with the name of an empty file and exception information.
	 * @param source
	 *            name of the empty file.
	 * @param exception
	 *            a <code>Throwable</code> exception.
	 */
	public EmptyFileException(String source, Throwable exception)
	{
		super(source,exception);
	}
}
