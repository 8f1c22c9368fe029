package com.ellefen.xmlconverter.exception;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

/**
 * The <code>ConverterException</code> is the base of every exception thrown by a conversion. It is a
 * SAXException, so it can leave the XMLReader methods of the converter unchanged.
 */
public class ConverterException extends SAXException
{
	/**
	 * Construct an instance with a detailed error message; the cause stays unset.
	 */
	public ConverterException (String message)
	{
		super (message);
	}

	/**
	 * Wraps a lower-level failure, keeping its message.
	 */
	public ConverterException (Throwable cause)
	{
		super (cause == null ? null : cause.getMessage());
		initCause (cause);
	}

	public ConverterException (String message, Throwable cause)
	{
		super (message);
		initCause (cause);
	}

	/**
	 * For methods that may throw only XMLStreamException.
	 */
	public static XMLStreamException WrapAsXMLStreamException (ConverterException e)
	{
		XMLStreamException x = new XMLStreamException (e.getMessage());
		x.initCause (e);
		return x;
	}

	/**
	 * A ConverterException is passed through unchanged; anything else is wrapped, keeping a
	 * ConverterException found among its causes.
	 */
	public static ConverterException WrapAsConverterException (Throwable e)
	{
		if (e instanceof ConverterException)
			return (ConverterException) e;
		for (Throwable t = e == null ? null : e.getCause(); t != null && t != t.getCause(); t = t.getCause())
			if (t instanceof ConverterException)
				return (ConverterException) t;
		return new ConverterException (e);
	}

	/**
	 * A SAXException is passed through unchanged.
	 */
	public static SAXException WrapAsSAXException (Throwable e)
	{
		if (e instanceof SAXException)
			return (SAXException) e;
		return new ConverterException (e);
	}

	/**
	 * An IOException is passed through unchanged.
	 */
	public static IOException WrapAsIOException (Throwable e)
	{
		if (e instanceof IOException)
			return (IOException) e;
		return new IOException (e == null ? null : e.getMessage(), e);
	}
}
