/*
 * Generates an XQuery from a converter configuration through the inherited convert, with the
 * source optional: the result-only getXQuery passes null in its place. It follows the same pattern
 * as SchemaGenImpl, except that its starter hook prepares the adapter with initToXquery.
 */
package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.XQueryGenerator;
import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.IConverterStarter;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

public class XQueryGenImpl extends ConverterImpl implements XQueryGenerator,IConverterStarter
{
    public XQueryGenImpl(Source configurationUri, Configuration configuration) throws ConverterException
    {
    	super (4, configurationUri, configuration);
    }

	public XQueryGenImpl(String configurationName, Configuration configuration) throws ConverterException
    {
    	super (4, configurationName, configuration);
    }

	public Configuration getConfiguration()
	{
		return m_configuration;
	}

	public void getXQuery(Result result) throws ConverterException
	{
		// Set source to null in this case.
		super.convert (null, result);
	}

	public void getXQuery(Source source, Result result) throws ConverterException 
	{
		super.convert (source,result);
	}
	
	@Override
	public void initTo(AdapterBase adapter) throws Exception
	{
		// Where SchemaGenImpl calls initToXsd, this starter hook calls initToXquery on the same
		// adapter.
		adapter.initToXquery();
	}

	@Override
	public boolean requiresSource() throws ConverterException
	{
		// Delegates unchanged to the base class implementation.
		return super.requiresSource(); 
	}
}
