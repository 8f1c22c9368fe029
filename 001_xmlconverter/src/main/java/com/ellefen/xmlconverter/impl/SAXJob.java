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

/**
 * Job that passes every SAX event, unchanged and in the order received, to the content handler of
 * the original source.
 */
public class SAXJob extends Job implements ContentHandler,LexicalHandler
{
    private ContentHandler  m_contentHandler;
	private LexicalHandler  m_lexicalHandler;
    
    public SAXJob(ConverterImpl converter, 
                  Smart.SmartSAXSource originalSource, 
                  Smart.SmartResult targetResult,
                  AdapterBase adapter, 
                  Configuration config,
                  ErrorHandler eh, 
                  ErrorListener el) throws ConverterException
    {
    	// super receives all arguments unchanged; this class only adds the event forwarding.
    	super (converter,originalSource,targetResult,adapter,config,eh,el);
        m_contentHandler = originalSource.getContentHandler();
        // The lexical callbacks below use this field, so they need a content handler that also
        // implements LexicalHandler.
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

	public void characters(char[] arg0, int arg1, int arg2) throws SAXException 
	{
		m_contentHandler.characters(arg0, arg1, arg2);
	}

	public void ignorableWhitespace(char[] arg0, int arg1, int arg2) throws SAXException 
	{
		m_contentHandler.ignorableWhitespace(arg0, arg1, arg2);
	}

	public void endPrefixMapping(String arg0) throws SAXException 
	{
		m_contentHandler.endPrefixMapping(arg0);
	}

	public void skippedEntity(String arg0) throws SAXException 
	{
		m_contentHandler.skippedEntity(arg0);
	}

	public void setDocumentLocator(Locator arg0) 
	{
		m_contentHandler.setDocumentLocator(arg0);
	}

	public void processingInstruction(String arg0, String arg1) throws SAXException 
	{
		m_contentHandler.processingInstruction(arg0, arg1);
	}

	public void startPrefixMapping(String arg0, String arg1) throws SAXException 
	{
		m_contentHandler.startPrefixMapping(arg0, arg1);
	}

	public void endElement(String arg0, String arg1, String arg2) throws SAXException 
	{
		m_contentHandler.endElement(arg0, arg1, arg2);
	}

	public void startElement(String arg0, String arg1, String arg2, Attributes arg3) throws SAXException 
	{
		m_contentHandler.startElement(arg0, arg1, arg2, arg3);
	}

	/**
	 * From here on, events go to the same handler object through its LexicalHandler interface.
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

	public void comment(char[] arg0, int arg1, int arg2) throws SAXException 
	{
		m_lexicalHandler.comment(arg0, arg1, arg2);
	}

	public void endEntity(String arg0) throws SAXException 
	{
		m_lexicalHandler.endEntity(arg0);
	}

	public void startEntity(String arg0) throws SAXException 
	{
		m_lexicalHandler.startEntity(arg0);
	}

	public void startDTD(String arg0, String arg1, String arg2) throws SAXException 
	{
		m_lexicalHandler.startDTD(arg0, arg1, arg2);
	}
}
