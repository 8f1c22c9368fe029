/*
 * Converts native data into XML in three ways: as an XMLStreamReader produced at once by convert,
 * as a SAXSource whose conversion is deferred, and as a direct SAX parse into a caller's result.
 * The deferred path loops back, because the ResolverXMLReader built by getSAXSource calls parse
 * here when a consumer parses it.
 */
package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.ConvertToXML;
import com.ellefen.xmlconverter.XMLStreamReaderResult;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.ToSAX;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;

public class ConvertToXMLImpl extends ConverterImpl implements ConvertToXML, ToSAX
{
	public ConvertToXMLImpl (String configurationName, Configuration configuration) throws ConverterException
	{
		super (1, configurationName, configuration);
	}

    public ConvertToXMLImpl(Source configurationUri, Configuration configuration) throws ConverterException
    {
    	super (1, configurationUri, configuration);
    }

 // ConvertToXML implementation 

	@Override
	public XMLStreamReader getXMLStreamReader(Source source) throws javax.xml.stream.XMLStreamException 
	{
		// Create an XMlStreamReader result and perform the conversion.
		XMLStreamReaderResult result = new XMLStreamReaderResult();
		try
		{
			super.convert (source,result);
			return result.getXMLStreamReader();
		}
		catch (ConverterException e)
		{
			throw ConverterException.WrapAsXMLStreamException (e);
		}
	}
	
	@Override
	public SAXSource getSAXSource(Source source) throws ConverterException 
	{
		SAXSource sourceSAX = new SAXSource();
		// No conversion happens yet; the reader keeps this converter and the source, and runs
		// parse below only when its own parse is called.
		sourceSAX.setXMLReader(new ResolverXMLReader(this,source));
		// The reader ignores its input argument, so an empty InputSource just fills the slot.
		InputSource src = new InputSource();
		sourceSAX.setInputSource(src);
		return sourceSAX;
	}

	@Override
	public void parse(Source source, SAXResult result) throws ConverterException 
	{
		super.convert(source, result);
	}

}
