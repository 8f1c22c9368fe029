/*
 * Both methods take the Result that receives the native output and return an object the caller
 * pushes XML into, as StAX or SAX events.
 */
package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;

import org.xml.sax.ContentHandler;

/**
 * Converts XML into native data.
 */
public interface ConvertFromXML extends Converter
{
	XMLStreamWriter getXMLStreamWriter (Result result) throws XMLStreamException;

	/**
	 * The SAX counterpart of the StAX writer above; its failures come as ConverterException.
	 */
	ContentHandler getContentHandler (Result result) throws ConverterException;
}
