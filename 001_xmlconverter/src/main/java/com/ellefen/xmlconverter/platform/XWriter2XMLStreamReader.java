/*
 * Lets a caller pull, through the XMLStreamReader interface, the XML that a producer writes
 * through the XWriter interface of this same object. Writer calls build StAXEvents into m_queue;
 * next() polls that queue and, while it is empty, steps the producer one call at a time until an
 * event appears or the producer reports it is done. A start tag waits in m_pending so attributes
 * and namespaces can still be added, and is queued when any other event or element is written. Two
 * stacks run at different times: m_open follows what the writer has opened, m_scopes follows what
 * the reader has reached, and the reader's name, namespace and attribute queries resolve against
 * m_scopes.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.adapter.platform.NameTable;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.IConversionController;
import com.ellefen.xmlconverter.interfaces.IConversionControllerNotifier;
import com.ellefen.xmlconverter.interfaces.IDispatchable;
import com.ellefen.xmlconverter.interfaces.XWriter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;

/**
 * Bridge from an XWriter to an XMLStreamReader: written events are queued as StAXEvents and the
 * producer is stepped when the queue is empty, so the adapter runs as the caller pulls. A start tag
 * is queued once its attributes and namespaces are complete (at the next event written). Indent,
 * encoding, version, BOM, DTD and notations have no event here.
 */
public class XWriter2XMLStreamReader implements XWriter, XMLStreamReader, IConversionControllerNotifier
{
    private final IDispatchable m_producer;
    /**
     * Told when stepping the producer throws and when close() is called; may stay null.
     */
    private IConversionController m_controller;
    /**
     * Set once the producer returns false or throws; from then on next() stops stepping it.
     */
    private boolean m_exhausted;
    /**
     * Events written but not yet read; one producer step may queue none or several.
     */
    private final ArrayDeque<StAXEvent> m_queue = new ArrayDeque<StAXEvent>();

    // writer side
    private NameTable m_nt;
    private Result m_userResult;
    /** open elements, innermost last; the last may be the pending start tag */
    private final ArrayList<StAXEvent> m_open = new ArrayList<StAXEvent>();
    /**
     * The start tag still taking attributes and namespaces; it is also the last entry of m_open.
     */
    private StAXEvent m_pending;
    /** namespaces declared before the next element: prefix, uri pairs */
    private final ArrayList<String> m_nextNs = new ArrayList<String>();
    /**
     * Keeps endStream from queuing END_DOCUMENT twice.
     */
    private boolean m_ended;

    // reader side
    private StAXEvent m_current = new StAXEvent(START_DOCUMENT);
    /** elements the reader is in, innermost last, for namespace lookups */
    private final ArrayList<StAXEvent> m_scopes = new ArrayList<StAXEvent>();
    /**
     * Attribute names of the current start tag, built on first use and cleared by next().
     */
    private String[] m_attNames;
    /**
     * Character copy of the current text, built on first use and cleared by next().
     */
    private char[] m_text;

    /**
     * @param producer stepped through next() while the reader needs events
     */
    public XWriter2XMLStreamReader(IDispatchable producer)
    {
        m_producer = producer;
    }

    public void setConversionController(IConversionController controller)
    {
        m_controller = controller;
    }

    // XWriter

    private String name(String n)
    {
        return m_nt == null ? n : m_nt.Add(n);
    }

    private static String prefix(String qname)
    {
        int colon = qname.indexOf(':');
        return colon < 0 ? "" : qname.substring(0, colon);
    }

    private static String local(String qname)
    {
        // For "p:a" gives "a"; with no colon indexOf gives -1, so the whole name is kept.
        return qname.substring(qname.indexOf(':') + 1);
    }

    /** The namespace a prefix has in the given open elements, innermost first. */
    private static String lookup(ArrayList<StAXEvent> open, String prefix)
    {
        // A non-null answer from an inner element wins over outer ones, so redeclarations shadow.
        // An undeclared empty prefix gives "", any other undeclared prefix null.
        if (prefix.equals("xml"))
            return XMLConstants.XML_NS_URI;
        for (int i = open.size() - 1; i >= 0; i--)
        {
            String uri = open.get(i).getNamespaceURI(prefix);
            if (uri != null)
                return uri;
        }
        return prefix.length() == 0 ? "" : null;
    }

    /** Queues the pending start tag. */
    private void closeTag()
    {
        // The element stays in m_open; only the queueing of its start is done here.
        if (m_pending != null)
        {
            m_queue.add(m_pending);
            m_pending = null;
        }
    }

    public void startElement(String name) throws Exception
    {
        startElement(null, null, name);
    }

    public void startElement(String namespace, String localname, String name) throws Exception
    {
        closeTag();
        m_userResult = null;
        StAXEvent e = new StAXEvent(START_ELEMENT, name(name));
        // A LinkedHashMap keeps attributes in written order, so reader indices follow that order;
        // writing the same name twice replaces the value and keeps the first position.
        e.attrs(new LinkedHashMap());
        // Declarations made while no start tag was open are moved onto this element.
        for (int i = 0; i < m_nextNs.size(); i += 2)
            e.addNamespace(m_nextNs.get(i), m_nextNs.get(i + 1));
        m_nextNs.clear();
        m_open.add(e);
        m_pending = e;
        String pre = prefix(e.name());
        // m_open already holds this element, so a namespace just moved in from m_nextNs is not
        // declared a second time.
        if (namespace != null && !namespace.equals(lookup(m_open, pre)))
            e.addNamespace(pre, namespace);
    }

    public void attribute(String name, String val) throws Exception
    {
        if (m_pending == null)
            throw new IllegalStateException("attribute " + name + " outside a start tag");
        // Writing after another event has closed the tag throws, since m_pending is null again.
        m_pending.attrs().put(name(name), val);
    }

    /**
     * Declares the prefix on the open start tag, or else on the next element.
     */
    public void namespace(String pre, String name) throws Exception
    {
        if (pre == null)
            pre = "";
        // With a start tag open the prefix goes on it; otherwise it waits for the next element.
        if (m_pending != null)
            m_pending.addNamespace(pre, name);
        else
        {
            m_nextNs.add(pre);
            m_nextNs.add(name);
        }
    }

    public void endElement() throws Exception
    {
        // Queuing a pending start first means an empty element reads as START_ELEMENT then
        // END_ELEMENT.
        closeTag();
        if (m_open.isEmpty())
            return;
        StAXEvent start = m_open.remove(m_open.size() - 1);
        StAXEvent end = new StAXEvent(END_ELEMENT, start.name());
        // The namespaces going out of scope, as StAX reports them on the end tag.
        for (int i = 0; i < start.getNamespaceCount(); i++)
            end.addNamespace(start.getNamespacePrefix(i), start.getNamespaceURI(i));
        // An endElement with nothing open queues nothing.
        m_queue.add(end);
    }

    public int size()
    {
        // Includes the pending start tag, which is already in m_open.
        return m_open.size();
    }

    public void characters(CharSequence text) throws Exception
    {
        // Empty text adds no event and leaves the start tag open.
        if (text.length() == 0)
            return;
        closeTag();
        StAXEvent e = new StAXEvent(CHARACTERS);
        e.value(text.toString());
        m_queue.add(e);
    }

    public void characters(char[] chars, int start, int len) throws Exception
    {
        // The characters are copied, so the caller may reuse the array afterwards.
        characters(new String(chars, start, len));
    }

    public void comment(String comment) throws Exception
    {
        closeTag();
        StAXEvent e = new StAXEvent(COMMENT);
        e.value(comment);
        m_queue.add(e);
    }

    public void processingInstruction(String target, String data) throws Exception
    {
        closeTag();
        StAXEvent e = new StAXEvent(PROCESSING_INSTRUCTION, name(target));
        e.value(data == null ? "" : data);
        m_queue.add(e);
    }

    /**
     * Closes the open elements and ends the document, once.
     */
    public void endStream() throws Exception
    {
        leave(0);
        if (!m_ended)
        {
            m_ended = true;
            m_queue.add(new StAXEvent(END_DOCUMENT));
        }
    }

    public void flush()
    {
    }

    public void indent(boolean use, int space, char base, String buf)
    {
    }

    public void encoding(String encoding)
    {
    }

    public void version(String version)
    {
    }

    public void bom(boolean use)
    {
    }

    public void dtd(String root_name, String publicId, String systemId)
    {
    }

    public void notation(String name, String publicId, String systemId)
    {
    }

    public void nametable(NameTable nt)
    {
        m_nt = nt;
    }

    public void setUserResult(Result out)
    {
        m_userResult = out;
    }

    public Result getUserResult()
    {
        return m_userResult;
    }

    // XMLStreamReader

    /**
     * Steps the producer until an event is queued; when it has no more, the document ends.
     */
    public int next() throws XMLStreamException
    {
        // Reading past END_DOCUMENT throws.
        if (m_current.type() == END_DOCUMENT)
            throw new NoSuchElementException();
        // The element's scope is popped only when the reader moves past its END_ELEMENT, so names
        // on the end tag still resolve.
        if (m_current.type() == END_ELEMENT)
            m_scopes.remove(m_scopes.size() - 1);
        // A producer step may write nothing, so stepping repeats until an event is queued or the
        // producer is done.
        while (m_queue.isEmpty() && !m_exhausted)
        {
            try
            {
                m_exhausted = !m_producer.next();
            }
            catch (Exception e)
            {
                // Marked exhausted first so later calls do not step a failed producer again; the
                // controller is told before the exception is wrapped and thrown.
                m_exhausted = true;
                if (m_controller != null)
                    m_controller.conversionException(this, e);
                throw ConverterException.WrapAsXMLStreamException(ConverterException.WrapAsConverterException(e));
            }
        }
        // Once the producer is done and the queue is drained, a made-up END_DOCUMENT ends reading
        // even if endStream was never written.
        m_current = m_queue.isEmpty() ? new StAXEvent(END_DOCUMENT) : m_queue.poll();
        m_attNames = null;
        m_text = null;
        // Only START_ELEMENT pushes a scope; the matching pop happens on the call after
        // END_ELEMENT.
        if (m_current.type() == START_ELEMENT)
            m_scopes.add(m_current);
        else if (m_current.type() == CHARACTERS)
            m_current.testForWhitespace();
        return m_current.type();
    }

    public boolean hasNext()
    {
        // True for every event before END_DOCUMENT, including the initial START_DOCUMENT.
        return m_current.type() != END_DOCUMENT;
    }

    /**
     * Ends the conversion for the controller.
     */
    public void close() throws XMLStreamException
    {
        // Only notifies the controller; the producer and the queue are left as they are.
        try
        {
            if (m_controller != null)
                m_controller.conversionFinished(this);
        }
        catch (Exception e)
        {
            throw ConverterException.WrapAsXMLStreamException(ConverterException.WrapAsConverterException(e));
        }
    }

    public int getEventType()
    {
        return m_current.type();
    }

    public void require(int type, String namespaceURI, String localName) throws XMLStreamException
    {
        // Null namespace or local name means any; names are checked only when the type matches,
        // and a non-null namespace on a non-tag event then throws IllegalStateException from
        // requireTag.
        if (type != getEventType()
            || (namespaceURI != null && !namespaceURI.equals(getNamespaceURI()))
            || (localName != null && !localName.equals(getLocalName())))
            throw new XMLStreamException(getStringFromConstant(type) + " " + localName + " required, not " + m_current);
    }

    public String getElementText() throws XMLStreamException
    {
        if (getEventType() != START_ELEMENT)
            throw new XMLStreamException(m_current + " is no START_ELEMENT");
        StringBuilder sb = new StringBuilder();
        // Stops at the next END_ELEMENT; comments and processing instructions are skipped, and a
        // nested element throws.
        for (int t = next(); t != END_ELEMENT; t = next())
        {
            if (t == CHARACTERS)
                sb.append(getText());
            else if (t != COMMENT && t != PROCESSING_INSTRUCTION)
                throw new XMLStreamException(m_current + " in a text-only element");
        }
        return sb.toString();
    }

    public int nextTag() throws XMLStreamException
    {
        int t = next();
        // Skips whitespace-only text, comments and processing instructions; any other text or
        // event throws.
        while ((t == CHARACTERS && isWhiteSpace()) || t == COMMENT || t == PROCESSING_INSTRUCTION)
            t = next();
        if (t != START_ELEMENT && t != END_ELEMENT)
            throw new XMLStreamException(m_current + " where a tag was expected");
        return t;
    }

    public Object getProperty(String name)
    {
        return null;
    }

    public boolean isStartElement()
    {
        return getEventType() == START_ELEMENT;
    }

    public boolean isEndElement()
    {
        return getEventType() == END_ELEMENT;
    }

    public boolean isCharacters()
    {
        return getEventType() == CHARACTERS;
    }

    public boolean isWhiteSpace()
    {
        // False for every event that is not CHARACTERS.
        return isCharacters() && m_current.space() == 0x010000;
    }

    private void requireTag()
    {
        if (getEventType() != START_ELEMENT && getEventType() != END_ELEMENT)
            throw new IllegalStateException(m_current.toString());
    }

    public QName getName()
    {
        requireTag();
        // QName turns a null namespace into the empty one, so an unbound element gets "".
        return new QName(getNamespaceURI(), getLocalName(), getPrefix());
    }

    public String getLocalName()
    {
        requireTag();
        return local(m_current.name());
    }

    public String getPrefix()
    {
        requireTag();
        return prefix(m_current.name());
    }

    public String getNamespaceURI()
    {
        requireTag();
        // Both "" and an undeclared prefix come back as null.
        String uri = lookup(m_scopes, getPrefix());
        return uri == null || uri.length() == 0 ? null : uri;
    }

    public boolean hasName()
    {
        return getEventType() == START_ELEMENT || getEventType() == END_ELEMENT;
    }

    public String getNamespaceURI(String prefix)
    {
        // Works on any event, against the elements the reader is in.
        String uri = lookup(m_scopes, prefix);
        return uri == null || uri.length() == 0 ? null : uri;
    }

    public int getNamespaceCount()
    {
        requireTag();
        return m_current.getNamespaceCount();
    }

    public String getNamespacePrefix(int index)
    {
        String pre = m_current.getNamespacePrefix(index);
        // The default namespace's prefix "" is reported as null.
        return pre.length() == 0 ? null : pre;
    }

    public String getNamespaceURI(int index)
    {
        return m_current.getNamespaceURI(index);
    }

    public NamespaceContext getNamespaceContext()
    {
        // Copied so the context keeps the current scopes after the reader moves on.
        final ArrayList<StAXEvent> scopes = new ArrayList<StAXEvent>(m_scopes);
        return new NamespaceContext()
        {
            public String getNamespaceURI(String prefix)
            {
                String uri = lookup(scopes, prefix);
                // An undeclared prefix gives the empty namespace, never null.
                return uri == null ? XMLConstants.NULL_NS_URI : uri;
            }

            public String getPrefix(String namespaceURI)
            {
                for (int i = scopes.size() - 1; i >= 0; i--)
                {
                    String pre = scopes.get(i).getPrefix(namespaceURI);
                    // A prefix is returned only if no inner element rebinds it, e.g. "p" bound to
                    // a uri outside but to another inside is skipped.
                    if (pre != null && namespaceURI.equals(lookup(scopes, pre)))
                        return pre;
                }
                return namespaceURI.equals(XMLConstants.XML_NS_URI) ? "xml" : null;
            }

            public Iterator<String> getPrefixes(String namespaceURI)
            {
                // Holds at most one prefix, the one getPrefix finds.
                ArrayList<String> list = new ArrayList<String>();
                String pre = getPrefix(namespaceURI);
                if (pre != null)
                    list.add(pre);
                return list.iterator();
            }
        };
    }

    private String[] attNames()
    {
        if (getEventType() != START_ELEMENT)
            throw new IllegalStateException(m_current.toString());
        // Built once per start tag; next() clears the cache.
        if (m_attNames == null)
            m_attNames = (String[]) m_current.attrs().keySet().toArray(new String[0]);
        return m_attNames;
    }

    public int getAttributeCount()
    {
        return attNames().length;
    }

    public QName getAttributeName(int index)
    {
        String pre = getAttributePrefix(index);
        String uri = getAttributeNamespace(index);
        return new QName(uri == null ? "" : uri, getAttributeLocalName(index), pre);
    }

    public String getAttributeNamespace(int index)
    {
        String pre = prefix(attNames()[index]);
        // Unprefixed attributes have no namespace; an undeclared prefix also gives null.
        return pre.length() == 0 ? null : lookup(m_scopes, pre);
    }

    public String getAttributeLocalName(int index)
    {
        return local(attNames()[index]);
    }

    public String getAttributePrefix(int index)
    {
        return prefix(attNames()[index]);
    }

    public String getAttributeType(int index)
    {
        attNames();
        // No types are kept, so every attribute reports CDATA; attNames() still checks the event
        // is a start tag.
        return "CDATA";
    }

    public String getAttributeValue(int index)
    {
        return (String) m_current.attrs().get(attNames()[index]);
    }

    public boolean isAttributeSpecified(int index)
    {
        attNames();
        return true;
    }

    public String getAttributeValue(String namespaceURI, String localName)
    {
        String[] names = attNames();
        for (int i = 0; i < names.length; i++)
        {
            if (!local(names[i]).equals(localName))
                continue;
            String uri = getAttributeNamespace(i);
            // A null namespace matches any; an attribute with no namespace matches "".
            if (namespaceURI == null || namespaceURI.equals(uri == null ? "" : uri))
                return getAttributeValue(i);
        }
        return null;
    }

    public boolean hasText()
    {
        int t = getEventType();
        // Of these only CHARACTERS and COMMENT are ever queued by the writer side.
        return t == CHARACTERS || t == COMMENT || t == SPACE || t == CDATA || t == DTD || t == ENTITY_REFERENCE;
    }

    public String getText()
    {
        if (!hasText())
            throw new IllegalStateException(m_current.toString());
        return m_current.value();
    }

    public char[] getTextCharacters()
    {
        // Copied once per event so repeated calls return the same array.
        if (m_text == null)
            m_text = getText().toCharArray();
        return m_text;
    }

    public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length) throws XMLStreamException
    {
        char[] text = getTextCharacters();
        // E.g. a 5-char text read from 3 with length 10 copies min(10, 5 - 3) = 2 chars; a start
        // past the end copies 0.
        int n = Math.max(0, Math.min(length, text.length - sourceStart));
        System.arraycopy(text, sourceStart, target, targetStart, n);
        return n;
    }

    public int getTextStart()
    {
        // The text array is the text alone, so it always starts at 0.
        return 0;
    }

    public int getTextLength()
    {
        return getTextCharacters().length;
    }

    public String getPITarget()
    {
        // Null for any event that is not a processing instruction.
        return getEventType() == PROCESSING_INSTRUCTION ? m_current.name() : null;
    }

    public String getPIData()
    {
        return getEventType() == PROCESSING_INSTRUCTION ? m_current.value() : null;
    }

    public String getEncoding()
    {
        // No XML declaration is kept, so encoding, version and standalone have no values.
        return null;
    }

    public String getVersion()
    {
        return null;
    }

    public String getCharacterEncodingScheme()
    {
        return null;
    }

    public boolean isStandalone()
    {
        return false;
    }

    public boolean standaloneSet()
    {
        return false;
    }

    public Location getLocation()
    {
        // No source position exists, so every number is -1 and both ids null.
        return new Location()
        {
            public int getLineNumber() { return -1; }
            public int getColumnNumber() { return -1; }
            public int getCharacterOffset() { return -1; }
            public String getPublicId() { return null; }
            public String getSystemId() { return null; }
        };
    }

    /**
     * @return true when the text is made of whitespace only
     */
    static boolean isAllWhitespace(String text)
    {
        // Null counts as whitespace; only space, tab, line feed and carriage return are whitespace
        // here.
        if (text == null)
            return true;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r')
                return false;
        }
        return true;
    }

    /**
     * @return the name of an XMLStreamConstants event type; flag bits above 16 are ignored
     */
    static String getStringFromConstant(int type)
    {
        // E.g. a type with bits set above the low 16 still gives the name of its low part.
        switch (type & 0xffff)
        {
        case XMLStreamConstants.START_ELEMENT: return "START_ELEMENT";
        case XMLStreamConstants.END_ELEMENT: return "END_ELEMENT";
        case XMLStreamConstants.PROCESSING_INSTRUCTION: return "PROCESSING_INSTRUCTION";
        case XMLStreamConstants.CHARACTERS: return "CHARACTERS";
        case XMLStreamConstants.COMMENT: return "COMMENT";
        case XMLStreamConstants.SPACE: return "SPACE";
        case XMLStreamConstants.START_DOCUMENT: return "START_DOCUMENT";
        case XMLStreamConstants.END_DOCUMENT: return "END_DOCUMENT";
        case XMLStreamConstants.ENTITY_REFERENCE: return "ENTITY_REFERENCE";
        case XMLStreamConstants.ATTRIBUTE: return "ATTRIBUTE";
        case XMLStreamConstants.DTD: return "DTD";
        case XMLStreamConstants.CDATA: return "CDATA";
        case XMLStreamConstants.NAMESPACE: return "NAMESPACE";
        case XMLStreamConstants.NOTATION_DECLARATION: return "NOTATION_DECLARATION";
        case XMLStreamConstants.ENTITY_DECLARATION: return "ENTITY_DECLARATION";
        default: return "UNKNOWN_EVENT_TYPE " + (type & 0xffff);
        }
    }
}
