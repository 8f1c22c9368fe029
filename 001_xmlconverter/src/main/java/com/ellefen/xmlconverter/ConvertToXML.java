/*
 * Both methods take the Source that holds native data and return its XML for the caller to pull,
 * as StAX events or a SAX source.
 */
package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

/**
 * Converts native data into XML.
 */
public interface ConvertToXML extends Converter
{
	XMLStreamReader getXMLStreamReader (Source source) throws XMLStreamException;

	/**
	 * The SAX counterpart of the StAX reader above; its failures come as ConverterException.
	 */
	SAXSource getSAXSource (Source source) throws ConverterException;
}
