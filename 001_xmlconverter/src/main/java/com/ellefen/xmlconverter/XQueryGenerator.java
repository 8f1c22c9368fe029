package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * Writes an XQuery that builds the XML of a configuration.
 */
public interface XQueryGenerator
{
	Configuration getConfiguration ();

	void getXQuery (Result result) throws ConverterException;

	void getXQuery (Source source, Result result) throws ConverterException;

	boolean requiresSource () throws ConverterException;
}
