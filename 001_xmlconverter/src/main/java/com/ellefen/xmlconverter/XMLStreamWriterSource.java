package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;

import javax.xml.stream.XMLStreamWriter;

import javax.xml.transform.Source;

/**
 * Empty until a conversion fills it in: the converter sets the XMLStreamWriter the caller then uses.
 */
public class XMLStreamWriterSource implements Source
{
	private XMLStreamWriter m_xmlStreamWriter;
	private String m_systemId;

	public XMLStreamWriterSource ()
	{
	}

	/**
	 * @return the XMLStreamWriter set by the conversion, or null before it
	 */
	public XMLStreamWriter getXMLStreamWriter () throws ConverterException
	{
		return m_xmlStreamWriter;
	}

	public void setXMLStreamWriter (XMLStreamWriter value)
	{
		m_xmlStreamWriter = value;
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
