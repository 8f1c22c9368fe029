/*
 * Pairs a conversion Job with pass-through SAX handling: the Job base class receives the
 * converter, source, result, adapter, configuration and error handlers, while this class relays
 * each ContentHandler and LexicalHandler event it receives to the handler taken from the original
 * SAX source. Relaying is one-to-one with no buffering or filtering, so events reach that handler
 * in exactly the order they arrive.
 */
package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.platform.Smart;

import javax.xml.transform.ErrorListener;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public class SAXJob extends Job implements ContentHandler,LexicalHandler
{
    /**
     * Captured once at construction from the original source, so replacing that source's handler
     * afterwards does not redirect events.
     */
    private ContentHandler  m_contentHandler;
	/**
	 * Set only when the content handler also implements LexicalHandler; otherwise it stays null.
	 */
	private LexicalHandler  m_lexicalHandler;
    
    public SAXJob(ConverterImpl converter, 
                  Smart.SmartSAXSource originalSource, 
                  Smart.SmartResult targetResult,
                  AdapterBase adapter, 
                  Configuration config,
                  ErrorHandler eh, 
                  ErrorListener el) throws ConverterException
    {
    	super (converter,originalSource,targetResult,adapter,config,eh,el);
        m_contentHandler = originalSource.getContentHandler();
        // The type check lets one object serve both roles, so comments, CDATA and DTD events reach
        // the same handler as elements.
        if (m_contentHandler instanceof LexicalHandler)
            m_lexicalHandler = (LexicalHandler)m_contentHandler;
    }
    
	public void endDocument() throws SAXException 
	{
		m_contentHandler.endDocument();
	}

	public void startDocument() throws SAXException 
	{
		m_contentHandler.startDocument();
	}

	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		m_contentHandler.characters(ch, start, length);
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException 
	{
		m_contentHandler.ignorableWhitespace(ch, start, length);
	}

	public void endPrefixMapping(String prefix) throws SAXException 
	{
		m_contentHandler.endPrefixMapping(prefix);
	}

	public void skippedEntity(String name) throws SAXException 
	{
		m_contentHandler.skippedEntity(name);
	}

	/**
	 * The locator passes straight through, so positions seen downstream are those reported by
	 * whoever sends the events.
	 */
	public void setDocumentLocator(Locator locator) 
	{
		m_contentHandler.setDocumentLocator(locator);
	}

	public void processingInstruction(String target, String data) throws SAXException 
	{
		m_contentHandler.processingInstruction(target, data);
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException 
	{
		m_contentHandler.startPrefixMapping(prefix, uri);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		m_contentHandler.endElement(uri, localName, qName);
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException 
	{
		m_contentHandler.startElement(uri, localName, qName, atts);
	}

	/**
	 * Each lexical method forwards without a check, so it relies on the content handler having
	 * been a LexicalHandler.
	 */
	public void endCDATA() throws SAXException 
	{
		m_lexicalHandler.endCDATA();
	}

	public void endDTD() throws SAXException 
	{
		m_lexicalHandler.endDTD();
	}

	public void startCDATA() throws SAXException 
	{
		m_lexicalHandler.startCDATA();
	}

	public void comment(char[] ch, int start, int length) throws SAXException 
	{
		m_lexicalHandler.comment(ch, start, length);
	}

	public void endEntity(String name) throws SAXException 
	{
		m_lexicalHandler.endEntity(name);
	}

	public void startEntity(String name) throws SAXException 
	{
		m_lexicalHandler.startEntity(name);
	}

	public void startDTD(String name, String publicId, String systemId) throws SAXException 
	{
		m_lexicalHandler.startDTD(name, publicId, systemId);
	}
}
