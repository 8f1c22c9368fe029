package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.Converter;
import com.ellefen.xmlconverter.InputStreamResult;
import com.ellefen.xmlconverter.OutputStreamSource;
import com.ellefen.xmlconverter.exception.ConverterArgumentException;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.AdapterUrl;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/*
 * A class to convert between native and XML formats direct to and from a file.
 */
public class ConverterFile
{
	private Configuration m_configuration;
	private AdapterUrl m_adapterUrl;
	private StreamSource m_configSource;
	/**
	 * File part of the adapter URL; never null once the constructor has returned.
	 */
	private String m_tail;

    public ConverterFile (String configurationUrl, Configuration configuration) throws ConverterArgumentException
	{
    	m_configuration = configuration;
		// Get the input source URL and options from the configuration URL.
		m_adapterUrl = new AdapterUrl (configurationUrl);
		m_tail = m_adapterUrl.getTailPart();
		// A URL without a file part gives nothing to read or write, so construction fails here.
		if (m_tail == null)
			throw new ConverterArgumentException (Translate.format("adapter.file!2",m_adapterUrl.getConfigPart()));
		// An embedded configuration URL is loaded as a stream; otherwise the config part is used
		// later as a configuration name.
		if (m_adapterUrl.hasConfigUrl())
			m_configSource = new StreamSource (m_adapterUrl.getConfigUrl().getCanonical());
	}

	public InputStream getInputStream () throws ConverterException 
	{
		// Create a ConvertToXML converter for the configuration part,
		// and convert the source file into an InputStream.
		Converter converter = null;
		// A configuration given by URL takes precedence over the config part name.
		if (m_configSource != null)
			converter = new ConvertToXMLImpl (m_configSource, m_configuration);
		else
			converter = new ConvertToXMLImpl (m_adapterUrl.getConfigPart(), m_configuration); 
		InputStreamResult result = new InputStreamResult();
		// The file named by m_tail is the input; the stream is available only after convert
		// returns.
		converter.convert(new StreamSource (m_tail),result);
		return result.getInputStream();
	}

	public OutputStream getOutputStream () throws ConverterException 
	{
		// Create a ConvertFromXML converter for the configuration part,
		// and convert into the source file from an OutputStream.
		Converter converter = null;
		if (m_configSource != null)
			converter = new ConvertFromXMLImpl (m_configSource, m_configuration);
		else
			converter = new ConvertFromXMLImpl (m_adapterUrl.getConfigPart(), m_configuration);
		// The file named by m_tail is the output target.
		StreamResult result = new StreamResult (m_tail);
		OutputStreamSource stream = new OutputStreamSource();
		converter.convert (stream,result);
		// The stream exists only after convert has filled in the source object.
		return stream.getOutputStream();
	}
}
