/*
 * Generates an XML schema from a converter configuration by reusing the inherited convert. A
 * source is optional: the no-argument and result-only methods pass null in its place, and
 * requiresSource reports whether one is needed. Output is offered as an XMLStreamReader produced
 * at once, as a SAXSource whose conversion waits until its reader is parsed, or into a caller's
 * Result. As the starter hook, initTo prepares the adapter through initToXsd.
 */
package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.SchemaGenerator;
import com.ellefen.xmlconverter.XMLStreamReaderResult;
import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.IConverterStarter;
import com.ellefen.xmlconverter.interfaces.ToSAX;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;

public class SchemaGenImpl extends ConverterImpl implements SchemaGenerator,IConverterStarter,ToSAX
{
    public SchemaGenImpl(Source configurationUri, Configuration configuration) throws ConverterException
    {
    	super (3, configurationUri, configuration);
    }

    public SchemaGenImpl(String configurationName, Configuration configuration) throws ConverterException
    {
        super (3, configurationName, configuration);
    }

	// SchemaGenerator implementation

    public SAXSource getSAXSource() throws ConverterException
    {
    	// Get a source to use as the SAX interface.
    	return getSAXSource(null);
    }

    public SAXSource getSAXSource(Source source) throws ConverterException 
	{
		SAXSource sourceSAX = new SAXSource();
		// The ResolverXMLReader calls back into parse below, so the conversion runs only when the
		// returned source's reader is parsed; a null source is passed along as null at that point.
		sourceSAX.setXMLReader(new ResolverXMLReader(this,source));
		InputSource src = new InputSource();
		sourceSAX.setInputSource(src);
		return sourceSAX;
	}
    
    public XMLStreamReader getXMLStreamReader() throws XMLStreamException
    {
    	// Get a source to use as the XMLStreamReader interface.
    	return getXMLStreamReader(null);
    }
    
    public XMLStreamReader getXMLStreamReader(Source source) throws XMLStreamException
    {
		// Create an XMlStreamReader result and perform the conversion.
		XMLStreamReaderResult result = new XMLStreamReaderResult();
		try
		{
			// Convert fills the result, so the stream reader is taken from it only afterwards;
			// failures are wrapped because the StAX signature allows only XMLStreamException.
			super.convert (source,result);
			return result.getXMLStreamReader();
		}
		catch (ConverterException e)
		{
			throw ConverterException.WrapAsXMLStreamException (e);
		}
    }

	public Configuration getConfiguration()
	{
		return m_configuration;
	}

	public void getSchema(Result result) throws ConverterException
	{
		// Pass a null source result in this case.
		super.convert (null, result);
	}

	public void getSchema(Source source, Result result)	throws ConverterException 
	{
		super.convert (source, result);
	}

	@Override
	public void initTo(AdapterBase adapter) throws Exception
	{
		adapter.initToXsd();
	}
    
	// ToSAX implementation

	public void parse(Source source, SAXResult result) throws ConverterException 
	{
		super.convert (source,result);
	}

	@Override
	public boolean requiresSource() throws ConverterException
	{
		// Delegates unchanged to the base class implementation.
		return super.requiresSource(); 
	}

}
