/*
 * SAX XMLReader adapter that turns a parse request into a conversion: it holds a ToSAX converter
 * and a source, and on parse sends the converter's output to whatever content handler is set.
 * Error handling is delegated to the converter, while the entity resolver and DTD handler are only
 * stored and returned. Feature and property calls are accepted and ignored.
 */
package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.ToSAX;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public class ResolverXMLReader implements XMLReader
{
    ToSAX           m_toXML;
    Source          m_source;
    ErrorHandler    m_errorHandler;
    ContentHandler  m_contentHandler;
    EntityResolver  m_entityResolver;
    DTDHandler      m_dtdHandler;
    
    public ResolverXMLReader(ToSAX toXML, Source source) 
    {
        m_toXML = toXML;
        m_source = source;
    }
    
    @Override
    public void setContentHandler(ContentHandler handler) 
    {
        m_contentHandler = handler;
    }

    @Override
    public ContentHandler getContentHandler()
    {
        return m_contentHandler;
    }

    @Override
    public void parse(String systemId) throws ConverterException 
    {
        // The system id is ignored; the source given at construction is always what gets
        // converted.
        parse();
    }

    @Override
    public void parse(InputSource input) throws IOException, SAXException
    {
        parse();
    }

    private void parse() throws ConverterException 
    {
        // The handler is read here at parse time, so setContentHandler must come before parse; a
        // handler set later does not reach a conversion already under way.
        SAXResult result = new SAXResult(m_contentHandler);
        m_toXML.parse(m_source,result);
    }
    
    @Override
    public void setErrorHandler(ErrorHandler handler)
    {
        // Not stored here: the handler goes to the converter, so getErrorHandler reflects whatever
        // the converter holds.
        m_toXML.setErrorHandler(handler);
    }

    @Override
    public ErrorHandler getErrorHandler()
    {
        return m_toXML.getErrorHandler();
    }

    public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException
    {
        // Every feature reports false and no SAXNotRecognizedException is thrown, so callers
        // cannot tell an unknown feature from one that is off.
        return false;
    }

    public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException
    {
    }

    @Override
    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException
    {
        return null;
    }

    @Override
    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException 
    {
    }

    @Override
    public void setEntityResolver(EntityResolver resolver)
    {
        m_entityResolver = resolver;
    }

    @Override
    public EntityResolver getEntityResolver()
    {
        return m_entityResolver;
    }

    @Override
    public void setDTDHandler(DTDHandler handler) 
    {
        m_dtdHandler = handler;
    }

    @Override
    public DTDHandler getDTDHandler() 
    {
       return m_dtdHandler;
    }
}
