/*
 * Each way of producing the schema comes with and without a Source; requiresSource tells the
 * caller whether the native Source is needed, and getConfiguration gives the adapter registry.
 */
package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

/**
 * Writes the XML Schema of the XML a configuration produces.
 */
public interface SchemaGenerator
{
	SAXSource getSAXSource () throws ConverterException;

	SAXSource getSAXSource (Source source) throws ConverterException;

	/**
	 * Writes the schema straight to result, where the SAX and StAX getters hand it out to be read.
	 */
	void getSchema (Result result) throws ConverterException;

	void getSchema (Source source, Result result) throws ConverterException;

	boolean requiresSource () throws ConverterException;

	XMLStreamReader getXMLStreamReader () throws XMLStreamException;

	XMLStreamReader getXMLStreamReader (Source source) throws XMLStreamException;

	Configuration getConfiguration ();
}
