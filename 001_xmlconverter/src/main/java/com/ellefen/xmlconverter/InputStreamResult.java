package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;

import java.io.InputStream;

import javax.xml.transform.Result;

/**
 * Empty until a conversion fills it in: the converter sets the InputStream the caller then uses.
 */
public class InputStreamResult implements Result
{
	private InputStream m_inputStream;
	private String m_systemId;

	public InputStreamResult ()
	{
	}

	/**
	 * @return the InputStream set by the conversion, or null before it
	 */
	public InputStream getInputStream () throws ConverterException
	{
		return m_inputStream;
	}

	public void setInputStream (InputStream value)
	{
		m_inputStream = value;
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
