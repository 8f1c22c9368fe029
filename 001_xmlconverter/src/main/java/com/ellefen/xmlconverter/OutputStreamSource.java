package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;

import java.io.OutputStream;

import javax.xml.transform.Source;

/**
 * Empty until a conversion fills it in: the converter sets the OutputStream the caller then uses.
 */
public class OutputStreamSource implements Source
{
	private OutputStream m_outputStream;
	private String m_systemId;

	public OutputStreamSource ()
	{
	}

	/**
	 * @return the OutputStream set by the conversion, or null before it
	 */
	public OutputStream getOutputStream () throws ConverterException
	{
		return m_outputStream;
	}

	public void setOutputStream (OutputStream value)
	{
		m_outputStream = value;
	}

	public void setSystemId (String systemId)
	{
		m_systemId = systemId;
	}

	public String getSystemId ()
	{
		return m_systemId;
	}
}
