/*
 * Forwards SAX2 content and lexical events from a parser to an XHandler, turning any failure into
 * a SAXException. The first failure, or an exception handed in through cancel, is stored in
 * m_exception; from then on each event rethrows that same exception instead of forwarding, so it
 * surfaces at the parser's next callback. setDocumentLocator, endDTD and endCDATA are declared
 * here without SAXException and simply drop the event instead. Notation and unparsed-entity
 * declarations are accepted and ignored. The XHandler must be set, by the constructor or
 * setXHandler, before events arrive.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.ICancellable;
import com.ellefen.xmlconverter.interfaces.IConversionController;
import com.ellefen.xmlconverter.interfaces.IConversionControllerNotifier;
import com.ellefen.xmlconverter.interfaces.XHandler;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 *
 * Translates SAX2 events from parser to an XHandler.
 */
public class SAX2XHandler implements ContentHandler, LexicalHandler, DTDHandler, ICancellable, IConversionControllerNotifier {
    private XHandler m_xhandler;
    /**
     * Holds the first recorded failure, already wrapped. Nothing in this class clears it, so an
     * instance stays stopped once it is set.
     */
    private SAXException m_exception;
    /**
     * Optional; when it is null, handler failures are only stored, not reported.
     */
    private IConversionController m_controller;

    public SAX2XHandler() {
    }

    public SAX2XHandler(XHandler xhandler) {
        m_xhandler = xhandler;
    }

    public void setXHandler(XHandler xhandler) {
        m_xhandler = xhandler;
    }

    public void setConversionController(IConversionController controller) {
        m_controller = controller;
    }

    /**
     * Reached only while m_exception is null, because every caller checks it first. The controller
     * sees the unwrapped exception, then the wrapped form is stored and returned for the caller to
     * throw.
     */
    private SAXException notifyControllerAndWrap(Exception e) {
        if (m_controller != null) {
            m_controller.conversionException(this, e);
        }
        m_exception = ConverterException.WrapAsSAXException(e);
        return m_exception;
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        // This guard is shared by every forwarding method: after a failure or a cancel, the stored
        // exception is thrown again rather than passing the event on.
        if (m_exception != null) {
            throw m_exception;
        }
        try {
            m_xhandler.characters(ch, start, length);
        } catch (Exception e) {
            throw notifyControllerAndWrap(e);
        }
    }

    public void endDocument() throws SAXException {
        if (m_exception != null) {
            throw m_exception;
        }
        try {
            m_xhandler.endDocument();
        } catch (Exception e) {
            throw notifyControllerAndWrap(e);
        }
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (m_exception != null) {
            throw m_exception;
        }
        try {
            m_xhandler.endElement(namespaceURI, localName, qName);
        } catch (Exception e) {
            throw notifyControllerAndWrap(e);
        }
    }

    public void endPrefixMapping(String prefix) throws SAXException {
        if (m_exception != null) {
            throw m_exception;
        }
        try {
            m_xhandler.endPrefixMapping(prefix);
        } catch (Exception e) {
            throw notifyControllerAndWrap(e);
        }
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        if (m_exception != null) {
            throw m_exception;
        }
        try {
            m_xhandler.ignorableWhitespace(ch, start, length);
        } catch (Exception e) {
            throw notifyControllerAndWrap(e);
        }
    }

    public void processingInstruction(String target, String data) throws SAXException {
        if (m_exception != null) {
            throw m_exception;
        }
        try {
            m_xhandler.processingInstruction(target, data);
        } catch (Exception e) {
            throw notifyControllerAndWrap(e);
        }
    }

    /**
     * Not wrapped in try, so a runtime exception from the handler propagates as it is, without
     * reaching the controller or m_exception; endDTD and endCDATA behave the same way.
     */
    public void setDocumentLocator(Locator locator) {
        if (m_exception == null) {
            m_xhandler.setDocumentLocator(locator);
        }
        return;
    }

    public void skippedEntity(String name) throws SAXException {
        if (m_exception != null) {
            throw m_exception;
        }
        try {
            m_xhandler.skippedEntity(name);
        } catch (Exception e) {
            throw notifyControllerAndWrap(e);
        }
    }

    public void startDocument() throws SAXException {
        if (m_exception != null) {
            throw m_exception;
        }
        try {
            m_xhandler.startDocument();
        } catch (Exception e) {
            throw notifyControllerAndWrap(e);
        }
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if (m_exception != null) {
            throw m_exception;
        }
        try {
            m_xhandler.startElement(namespaceURI, localName, qName, atts);
        } catch (Exception e) {
            throw notifyControllerAndWrap(e);
        }
    }

    public void startPrefixMapping(java.lang.String prefix, java.lang.String uri) throws SAXException {
        if (m_exception != null) {
            throw m_exception;
        }
        try {
            m_xhandler.startPrefixMapping(prefix, uri);
        } catch (Exception e) {
            throw notifyControllerAndWrap(e);
        }
    }

    public void startDTD(String name, String publicId, String systemId) throws SAXException {
        if (m_exception != null) {
            throw m_exception;
        }
        try {
            m_xhandler.startDTD(name, publicId, systemId);
        } catch (Exception e) {
            throw notifyControllerAndWrap(e);
        }
    }

    public void endDTD() {
        if (m_exception == null) {
            m_xhandler.endDTD();
        }
    }

    public void startCDATA() throws SAXException {
        if (m_exception != null) {
            throw m_exception;
        }
        try {
            m_xhandler.startCDATA();
        } catch (Exception e) {
            throw notifyControllerAndWrap(e);
        }
    }

    public void endCDATA() {
        if (m_exception == null) {
            m_xhandler.endCDATA();
        }
    }

    public void startEntity(java.lang.String name) throws SAXException {
        if (m_exception != null) {
            throw m_exception;
        }
        try {
            m_xhandler.startEntity(name);
        } catch (Exception e) {
            throw notifyControllerAndWrap(e);
        }
    }

    public void endEntity(java.lang.String name) throws SAXException {
        if (m_exception != null) {
            throw m_exception;
        }
        try {
            m_xhandler.endEntity(name);
        } catch (Exception e) {
            throw notifyControllerAndWrap(e);
        }
    }

    public void comment(char[] ch, int start, int length) throws SAXException {
        if (m_exception != null) {
            throw m_exception;
        }
        try {
            m_xhandler.comment(ch, start, length);
        } catch (Exception e) {
            throw notifyControllerAndWrap(e);
        }
    }

    /**
     * Notation and unparsed-entity declarations are dropped without checking m_exception.
     */
    public void notationDecl(String name, String publicId, String systemId) throws SAXException {
    }

    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException {
    }

    /**
     * Keeps the earliest exception, so a cancel after a handler failure, or a second cancel,
     * changes nothing. As an ICancellable it can be registered with ExceptionListenerQueue, whose
     * sendException then stops this forwarder at the parser's next event.
     */
    public void cancel(Throwable theException) {
        if (m_exception == null) {
            m_exception = ConverterException.WrapAsSAXException(theException);
        }
    }
}
