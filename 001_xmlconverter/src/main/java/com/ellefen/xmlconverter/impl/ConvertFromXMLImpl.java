/*
 * Converts XML into a native format by giving the inherited convert a fresh, empty source together
 * with the caller's result, then returning the writing end that convert attached to that source.
 * The caller then pushes XML into the returned writer or content handler.
 */
package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.ConvertFromXML;
import com.ellefen.xmlconverter.XMLStreamWriterSource;
import com.ellefen.xmlconverter.exception.ConverterException;

import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.XMLReader;

public class ConvertFromXMLImpl extends ConverterImpl implements ConvertFromXML
{
	public ConvertFromXMLImpl (String configurationName, Configuration configuration) throws ConverterException
	{
		super (2, configurationName, configuration);
	}

	public ConvertFromXMLImpl (Source configurationUri, Configuration configuration) throws ConverterException
	{
		super (2, configurationUri, configuration);
	}

	// ConvertFromXML implementation

	@Override
	public XMLStreamWriter getXMLStreamWriter(Result result) throws javax.xml.stream.XMLStreamException 
	{
		XMLStreamWriterSource src = new XMLStreamWriterSource();
		try
		{
			// Convert has to run before the writer is read, since it is what attaches one to src.
			super.convert (src,result);
			return src.getXMLStreamWriter();
		}
		catch (ConverterException e)
		{
			// The StAX-style signature allows only XMLStreamException, so converter failures are
			// wrapped.
			throw ConverterException.WrapAsXMLStreamException (e);
		}
	}
	
	@Override
	public ContentHandler getContentHandler(Result result) throws ConverterException
	{
		SAXSource src = new SAXSource();
		super.convert (src,result);
		XMLReader reader = src.getXMLReader();
		return reader.getContentHandler();
	}
}
