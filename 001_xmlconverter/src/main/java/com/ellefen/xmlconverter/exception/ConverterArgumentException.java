package com.ellefen.xmlconverter.exception;

/**
 * The <code>ConverterArgumentException</code> is thrown when an illegal argument is used to configure an XML Converter object.
 */
public class ConverterArgumentException extends ConverterException
{
	/**
	 * Construct an instance with a detailed error message.
	 * @param message
	 *            an error message describing how the illegal argument was used.
	 */
	public ConverterArgumentException (String message)
	{
		// The message reaches ConverterException exactly as given; this class adds no text of its
		// own.
		super (message);
	}
}
