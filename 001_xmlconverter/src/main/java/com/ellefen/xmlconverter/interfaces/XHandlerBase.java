package com.ellefen.xmlconverter.interfaces;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;

/**
 * A null XHandler. Method implementations must be overriden by concrete
 * XHandler's in order to process XML input stream events.
 */
public class XHandlerBase implements XHandler
{
    /**
	 * Implements class <tt>DefaultHandler</tt>.
	 */
    public void startDocument() throws Exception {}
    /**
	 * Implements class <tt>DefaultHandler</tt>.
	 */
    public void endDocument() throws Exception {}
    /**
	 * Implements class <tt>DefaultHandler</tt>.
	 */
    public void startPrefixMapping(String prefix, String uri)throws Exception {}
    /**
	 * Implements class <tt>DefaultHandler</tt>.
	 */
    public void endPrefixMapping(String prefix) throws Exception {}
    /**
	 * Implements class <tt>DefaultHandler</tt>.
	 */
    public void startElement(String uri,
					String localName,
					String name,
					Attributes atts) throws Exception {}
    /**
	 * Implements class <tt>DefaultHandler</tt>.
	 */
    public void endElement(String uri,
				  String localName,
				  String name) throws Exception {}
    /**
	 * Implements class <tt>DefaultHandler</tt>.
	 */
    public void characters(char []ch, int start, int len) throws Exception {}
    /**
	 * Implements class <tt>DefaultHandler</tt>.
	 */
    public void ignorableWhitespace(char []ch, int start, int len) throws Exception {}

    /**
	 * Implements class <tt>DefaultHandler</tt>.
	 */
    public void processingInstruction(String target, String content) throws Exception {}
    /**
	 * Implements class <tt>DefaultHandler</tt>.
	 */
    public void setDocumentLocator(Locator loc) {}

    /**
	 * Implements class <tt>DefaultHandler</tt>.
	 */
    public void skippedEntity(String entity_name) throws Exception {}

    /** this method is required by DomWriter if it is to work
	 * with LexicalHandler's. */
    public void startDTD(String name, String public_id, String system_id) throws Exception {};
    /** this method is required by DomWriter if it is to work
	 * with LexicalHandler's. */
    public void endDTD() {}
    /** this method is required by DomWriter if it is to work
	 * with LexicalHandler's. */
    public void startCDATA() throws Exception {};
    /** this method is required by DomWriter if it is to work
	 * with LexicalHandler's. */
    public void endCDATA() {}
    /** this method is required by DomWriter if it is to work
	 * with LexicalHandler's. */
    public void startEntity(String name) {}
    /** this method is required by DomWriter if it is to work
	 * with LexicalHandler's. */
    public void endEntity(String name) {}
    /** this method is required by DomWriter if it is to work
	 * with LexicalHandler's. */
    public void comment(char[] ch, int start, int length) throws Exception {}
}
