package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.Converter;
import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.exception.ConverterArgumentException;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.platform.Smart;
import com.ellefen.xmlconverter.utilities.Translate;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;

/**
 * Base of the converters. It resolves the adapter of its configuration and runs one Job per
 * conversion. kind: 1 = native to XML, 2 = XML to native, 3 = schema, 4 = XQuery.
 */
public abstract class ConverterImpl implements Converter
{
	protected Configuration m_configuration;
	final int m_kind;
	private String m_configurationName;
	private Element m_configurationElement;
	private ErrorHandler m_errorHandler;

	/**
	 * @param configurationName adapter URL name and options, as Configuration describes
	 */
	protected ConverterImpl (int kind, String configurationName, Configuration configuration) throws ConverterException
	{
		m_kind = kind;
		m_configuration = configuration != null ? configuration : new Configuration();
		m_configurationName = configurationName;
		// An unknown adapter or option is refused here, before any conversion.
		createAdapter();
	}

	/**
	 * @param configuration a configuration document, as Configuration describes
	 */
	protected ConverterImpl (int kind, Source configuration, Configuration configurations) throws ConverterException
	{
		m_kind = kind;
		m_configuration = configurations != null ? configurations : new Configuration();
		if (configuration == null)
			throw new ConverterArgumentException (Translate.format ("convImpl.Unknown", "null"));
		try
		{
			DOMResult dom = new DOMResult();
			TransformerFactory.newInstance().newTransformer().transform (configuration, dom);
			Node n = dom.getNode();
			m_configurationElement = n instanceof Document ? ((Document) n).getDocumentElement() : (Element) n;
		}
		catch (Exception e)
		{
			throw ConverterException.WrapAsConverterException (e);
		}
		createAdapter();
	}

	/**
	 * A fresh adapter for one conversion.
	 */
	AdapterBase createAdapter () throws ConverterArgumentException
	{
		if (m_configurationElement != null)
			return m_configuration.createAdapter (m_configurationElement);
		return m_configuration.createAdapter (m_configurationName);
	}

	/**
	 * Conversions need a source; a schema or XQuery only if the adapter says so.
	 */
	public boolean requiresSource () throws ConverterException
	{
		if (m_kind == 3 || m_kind == 4)
			return createAdapter().requiresSourceForSchema();
		return true;
	}

	public void setErrorHandler (ErrorHandler errorHandler)
	{
		m_errorHandler = errorHandler;
	}

	public ErrorHandler getErrorHandler ()
	{
		return m_errorHandler;
	}

	public void convert (Source source, Result result) throws ConverterException
	{
		AdapterBase adapter = createAdapter();
		if (source == null && (m_kind < 3 || adapter.requiresSourceForSchema()))
			throw new ConverterArgumentException (Translate.format ("convImpl.Source"));
		if (result == null)
			throw new ConverterArgumentException (Translate.format ("convImpl.Form", "null"));
		Smart.SmartSource smartSource = Smart.wrap (source);
		Job job;
		// An empty SAXSource gets a reader whose content handler is the job itself.
		if (smartSource instanceof Smart.SmartSAXSource)
			job = new SAXJob (this, (Smart.SmartSAXSource) smartSource, Smart.wrap (result), adapter, m_configuration, m_errorHandler, null);
		else
			job = new Job (this, smartSource, Smart.wrap (result), adapter, m_configuration, m_errorHandler, null);
		job.run();
	}
}
