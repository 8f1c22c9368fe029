package com.ellefen.xmlconverter.interfaces;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;

/**
 * A XHandler implements all callbacks that are naturally recognized
 * by a pull parser. It will gradually become a complete equivalent and
 * replacement for DefaultHandler.
 * Fe XBase sub-classes use XHandler and not DefaultHandler.
 */
public interface XHandler
{
    /** XMLReader implementations must initialize the XHandler
	 * with a Locator, so that the user application can access
	 * context locations, etc. */
    public void setDocumentLocator(Locator loc);

    /** Implements class <tt>DefaultHandler</tt>. */
    public void startDocument() throws Exception;
    /** Implements class <tt>DefaultHandler</tt>. */
    public void endDocument() throws Exception;
    /** Implements class <tt>DefaultHandler</tt>. */
    public void startPrefixMapping(String prefix, String uri)throws Exception;
    /** Implements class <tt>DefaultHandler</tt>. */
    public void endPrefixMapping(String prefix) throws Exception;
    /** Implements class <tt>DefaultHandler</tt>. */
    public void startElement(String uri,
					String localName,
					String name,
					Attributes atts) throws Exception;
    /** Implements class <tt>DefaultHandler</tt>. */
    public void endElement(String uri,
				  String localName,
				  String name) throws Exception;
    /** Implements class <tt>DefaultHandler</tt>. */
    public void characters(char []ch, int start, int len) throws Exception;
    /** Implements class <tt>DefaultHandler</tt>. */
    public void ignorableWhitespace(char []ch, int start, int len) throws Exception;
    /** Implements class <tt>DefaultHandler</tt>. */
    public void processingInstruction(String target, String content) throws Exception;
    /** Implements class <tt>DefaultHandler</tt>. */
    public void skippedEntity(String entity_name) throws Exception;

    /** this method is required by DomWriter if it is to work
	 * with LexicalHandler's. */
    public void startDTD(String name, String public_id, String system_id) throws Exception;
    /** this method is required by DomWriter if it is to work
	 * with LexicalHandler's. */
    public void endDTD();
    /** this method is required by DomWriter if it is to work
	 * with LexicalHandler's. */
    public void startCDATA() throws Exception;
    /** this method is required by DomWriter if it is to work
	 * with LexicalHandler's. */
    public void endCDATA();
    /** this method is required by DomWriter if it is to work
	 * with LexicalHandler's. */
    public void startEntity(String name);
    /** this method is required by DomWriter if it is to work
	 * with LexicalHandler's. */
    public void endEntity(String name);
    /** this method is required by DomWriter if it is to work
	 * with LexicalHandler's. */
    public void comment(char[] ch, int start, int length) throws Exception;
}
