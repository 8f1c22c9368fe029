package com.ellefen.xmlconverter.interfaces;

import com.ellefen.xmlconverter.exception.ConverterException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;

/**
 * An XMLResolver uses StAX and SAX sources to read
 * input streams. This interface declares extended URIResolver
 * methods.
 */
public interface StAXResolver extends URIResolver
{
   /**
    * Resolve an href reference for a StAX source.
    * @exception XMLStreamException 
    * If any error occurs during the stream allocation, which, if the
    * reader is used internally to Flydom, generally means the input
    * fails to comply with StAX-compatibility rules.
    */
   XMLStreamReader getXMLStreamReader(String href, String base)
      throws XMLStreamException;

   /**
    * Resolve an href reference for a SAX source.
    * @exception ConverterException 
    * If any error occurs during the stream allocation, which, if the
    * reader is used internally to Flydom, generally means the input
    * fails to comply with StAX-compatibility rules.
    */
   SAXSource getSAXSource(String href, String base) throws ConverterException;
}
