package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;

import javax.xml.stream.XMLStreamReader;

import javax.xml.transform.Result;

/**
 * Empty until a conversion fills it in: the converter sets the XMLStreamReader the caller then uses.
 */
public class XMLStreamReaderResult implements Result
{
	private XMLStreamReader m_xmlStreamReader;
	private String m_systemId;

	public XMLStreamReaderResult ()
	{
	}

	/**
	 * @return the XMLStreamReader set by the conversion, or null before it
	 */
	public XMLStreamReader getXMLStreamReader () throws ConverterException
	{
		return m_xmlStreamReader;
	}

	public void setXMLStreamReader (XMLStreamReader value)
	{
		m_xmlStreamReader = value;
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
