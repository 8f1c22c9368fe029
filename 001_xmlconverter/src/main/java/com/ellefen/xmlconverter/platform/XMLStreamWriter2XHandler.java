/*
 * Turns XMLStreamWriter calls into XHandler events: each write method first passes on any pending
 * start tag through closeTag, then sends its own event. Three parallel stacks hold the open
 * elements, their prefix bindings and the prefixes each one declares, and m_bindings keeps one
 * extra bottom map for bindings made before the first element. startDocument is sent on the first
 * event of any kind and endDocument once, from writeEndDocument. Failures go to the controller,
 * when one is set, and are thrown on as XMLStreamException.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.IConversionController;
import com.ellefen.xmlconverter.interfaces.IConversionControllerNotifier;
import com.ellefen.xmlconverter.interfaces.XHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * An XMLStreamWriter whose events go to an XHandler as they are written, so the caller writes XML
 * straight into an adapter. A start tag is passed on once its attributes and namespaces are
 * complete (at the next event written). As with any XMLStreamWriter that does not repair
 * namespaces, prefixes come from writeNamespace and setPrefix.
 */
public class XMLStreamWriter2XHandler implements XMLStreamWriter, IConversionControllerNotifier
{
    private final XHandler m_xhandler;
    private IConversionController m_controller;
    /**
     * These two flags keep startDocument and endDocument from being sent more than once each.
     */
    private boolean m_started;
    private boolean m_ended;
    /**
     * The context set by the caller is asked only after every binding on the stacks has failed to
     * resolve.
     */
    private NamespaceContext m_context;

    /** open elements: [uri, local, qname]; bindings of each level, the next level's last */
    private final ArrayList<String[]> m_names = new ArrayList<String[]>();
    private final ArrayList<HashMap<String, String>> m_bindings = new ArrayList<HashMap<String, String>>();
    /** prefixes declared on each open element */
    private final ArrayList<ArrayList<String>> m_declared = new ArrayList<ArrayList<String>>();
    /**
     * This holds the start tag written but not yet passed on, so writeNamespace and writeAttribute
     * can still add to it; it is null once the tag has been passed on.
     */
    private String[] m_openTag;
    /**
     * Set by writeEmptyElement, so that passing the tag on also ends it.
     */
    private boolean m_empty;
    /**
     * One attribute list is reused for every tag: it is filled while the tag is open and cleared
     * after startElement returns.
     */
    private final AttributeSet m_atts = new AttributeSet("", "");

    public XMLStreamWriter2XHandler(XHandler xhandler)
    {
        m_xhandler = xhandler;
        // The bottom map receives setPrefix bindings made before any element, and it keeps
        // m_bindings one entry longer than m_names.
        m_bindings.add(new HashMap<String, String>());
    }

    public void setConversionController(IConversionController controller)
    {
        m_controller = controller;
    }

    /**
     * Notifies the controller, when one is set, then wraps e as a ConverterException and that as
     * the XMLStreamException the callers throw.
     */
    private XMLStreamException fail(Exception e)
    {
        if (m_controller != null)
            m_controller.conversionException(this, e);
        return ConverterException.WrapAsXMLStreamException(ConverterException.WrapAsConverterException(e));
    }

    /**
     * closeTag calls this, so whichever event comes first sends startDocument, and calling
     * writeStartDocument is optional.
     */
    private void start() throws Exception
    {
        if (!m_started)
        {
            m_started = true;
            m_xhandler.startDocument();
        }
    }

    private HashMap<String, String> scope()
    {
        return m_bindings.get(m_bindings.size() - 1);
    }

    /**
     * Resolution order is the fixed xml prefix, then the maps from the innermost element outwards,
     * then m_context. An unbound empty prefix means no namespace (""), and any other unbound
     * prefix gives null.
     */
    private String lookup(String prefix)
    {
        if (prefix.equals("xml"))
            return XMLConstants.XML_NS_URI;
        for (int i = m_bindings.size() - 1; i >= 0; i--)
        {
            String uri = m_bindings.get(i).get(prefix);
            if (uri != null)
                return uri;
        }
        if (m_context != null)
            return m_context.getNamespaceURI(prefix);
        return prefix.length() == 0 ? "" : null;
    }

    /** Passes an open start tag on, and its end at once if it was written empty. */
    private void closeTag() throws Exception
    {
        start();
        if (m_openTag == null)
            return;
        String[] tag = m_openTag;
        m_openTag = null;
        // The top lists belong to the tag being passed on, because open pushed them when the tag
        // was written. Each declared prefix gets startPrefixMapping before startElement, the order
        // SAX uses.
        ArrayList<String> declared = m_declared.get(m_declared.size() - 1);
        for (String pre : declared)
            m_xhandler.startPrefixMapping(pre, scope().get(pre));
        m_xhandler.startElement(tag[0], tag[1], tag[2], m_atts);
        // Cleared only after startElement returns, so the handler must take what it needs from
        // m_atts during that call.
        m_atts.reset();
        if (m_empty)
            end();
    }

    private void end() throws Exception
    {
        // endElement comes before the endPrefixMapping calls for the element's own declarations,
        // and the element's bindings are dropped last.
        String[] tag = m_names.remove(m_names.size() - 1);
        m_xhandler.endElement(tag[0], tag[1], tag[2]);
        for (String pre : m_declared.remove(m_declared.size() - 1))
            m_xhandler.endPrefixMapping(pre);
        m_bindings.remove(m_bindings.size() - 1);
    }

    private void open(String prefix, String localName, String namespaceURI, boolean empty) throws XMLStreamException
    {
        try
        {
            // The previous start tag is passed on first, so its attributes are complete and it
            // goes out as the parent of this element.
            closeTag();
            if (prefix == null)
            {
                // With no prefix given, the prefix comes from an existing binding for
                // namespaceURI, looked up before this element's map is pushed. For example, after
                // setPrefix("a", "urn:a"), writeStartElement("urn:a", "x") gives the qname "a:x",
                // while an unbound URI gives an unprefixed name.
                prefix = namespaceURI == null ? "" : getPrefix(namespaceURI);
                if (prefix == null)
                    prefix = "";
            }
            // Without a namespace URI, the prefix's current binding supplies one:
            // writeStartElement("x") picks up a default namespace set earlier, and an unbound
            // prefix leaves "".
            String[] tag = { namespaceURI == null ? lookup(prefix) : namespaceURI, localName,
                             prefix.length() == 0 ? localName : prefix + ":" + localName };
            if (tag[0] == null)
                tag[0] = "";
            m_names.add(tag);
            // The new map and declared list take this element's writeNamespace and setPrefix
            // calls, and end pops them with the element.
            m_bindings.add(new HashMap<String, String>());
            m_declared.add(new ArrayList<String>());
            m_openTag = tag;
            m_empty = empty;
        }
        catch (Exception e)
        {
            throw fail(e);
        }
    }

    public void writeStartElement(String localName) throws XMLStreamException
    {
        open("", localName, null, false);
    }

    public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException
    {
        open(null, localName, namespaceURI, false);
    }

    public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
    {
        open(prefix, localName, namespaceURI, false);
    }

    public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException
    {
        open(null, localName, namespaceURI, true);
    }

    public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
    {
        open(prefix, localName, namespaceURI, true);
    }

    public void writeEmptyElement(String localName) throws XMLStreamException
    {
        open("", localName, null, true);
    }

    public void writeEndElement() throws XMLStreamException
    {
        try
        {
            // A start tag still open is passed on first, so an element with no content still gets
            // both startElement and endElement; with no element open, nothing is ended.
            closeTag();
            if (!m_names.isEmpty())
                end();
        }
        catch (Exception e)
        {
            throw fail(e);
        }
    }

    /**
     * Closes the open elements and ends the document, once.
     */
    public void writeEndDocument() throws XMLStreamException
    {
        try
        {
            // Ends every open element, innermost first. m_ended keeps a second call from sending
            // endDocument again.
            closeTag();
            while (!m_names.isEmpty())
                end();
            if (!m_ended)
            {
                m_ended = true;
                m_xhandler.endDocument();
            }
        }
        catch (Exception e)
        {
            throw fail(e);
        }
    }

    /**
     * Events are passed on as they are written; writeEndDocument, not close, ends the document.
     */
    public void close() throws XMLStreamException
    {
    }

    public void flush() throws XMLStreamException
    {
    }

    private void attribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException
    {
        if (m_openTag == null)
            throw new XMLStreamException("attribute " + localName + " outside a start tag");
        // An attribute with a null or empty namespace is unprefixed. Otherwise the prefix comes
        // from getPrefix, and a URI with no binding raises an exception instead of getting an
        // invented prefix.
        if (prefix == null)
            prefix = namespaceURI == null || namespaceURI.length() == 0 ? "" : getPrefix(namespaceURI);
        if (prefix == null)
            throw new XMLStreamException("no prefix bound to " + namespaceURI);
        m_atts.addAttribute(prefix.length() == 0 ? localName : prefix + ":" + localName, value,
                            namespaceURI == null ? "" : namespaceURI);
    }

    public void writeAttribute(String localName, String value) throws XMLStreamException
    {
        attribute("", null, localName, value);
    }

    public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException
    {
        attribute(prefix, namespaceURI, localName, value);
    }

    public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException
    {
        attribute(null, namespaceURI, localName, value);
    }

    public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException
    {
        if (m_openTag == null)
            throw new XMLStreamException("namespace " + prefix + " outside a start tag");
        // Both null and "xmlns" stand for the default namespace.
        if (prefix == null || prefix.equals("xmlns"))
            prefix = "";
        // The binding goes into the open element's map, so it covers that element's own name, its
        // attributes and its content. The declared list makes closeTag and end send the matching
        // prefix-mapping events.
        scope().put(prefix, namespaceURI);
        m_declared.get(m_declared.size() - 1).add(prefix);
        // The element may have been opened in the namespace it declares.
        if (prefix.equals(prefix(m_openTag[2])))
            m_openTag[0] = namespaceURI;
    }

    /**
     * Returns the text before the first colon, or "" when there is none: "a:b" gives "a".
     */
    private static String prefix(String qname)
    {
        int colon = qname.indexOf(':');
        return colon < 0 ? "" : qname.substring(0, colon);
    }

    public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException
    {
        writeNamespace("", namespaceURI);
    }

    public void writeComment(String data) throws XMLStreamException
    {
        try
        {
            // Each content event first passes on a pending start tag, so the content lands inside
            // that element.
            closeTag();
            m_xhandler.comment(data.toCharArray(), 0, data.length());
        }
        catch (Exception e)
        {
            throw fail(e);
        }
    }

    public void writeProcessingInstruction(String target) throws XMLStreamException
    {
        writeProcessingInstruction(target, "");
    }

    public void writeProcessingInstruction(String target, String data) throws XMLStreamException
    {
        try
        {
            closeTag();
            m_xhandler.processingInstruction(target, data);
        }
        catch (Exception e)
        {
            throw fail(e);
        }
    }

    public void writeCData(String data) throws XMLStreamException
    {
        try
        {
            closeTag();
            // The three calls bracket the text so the handler can tell it was written as a CDATA
            // section.
            m_xhandler.startCDATA();
            m_xhandler.characters(data.toCharArray(), 0, data.length());
            m_xhandler.endCDATA();
        }
        catch (Exception e)
        {
            throw fail(e);
        }
    }

    /** A document type has no XHandler event beyond its name and ids: the text is dropped. */
    public void writeDTD(String dtd) throws XMLStreamException
    {
    }

    public void writeEntityRef(String name) throws XMLStreamException
    {
        try
        {
            closeTag();
            // An entity reference carries no text here, so it goes on as a skipped entity with
            // only its name.
            m_xhandler.skippedEntity(name);
        }
        catch (Exception e)
        {
            throw fail(e);
        }
    }

    public void writeStartDocument() throws XMLStreamException
    {
        try
        {
            start();
        }
        catch (Exception e)
        {
            throw fail(e);
        }
    }

    public void writeStartDocument(String version) throws XMLStreamException
    {
        // Version and encoding have no XHandler event and are dropped.
        writeStartDocument();
    }

    public void writeStartDocument(String encoding, String version) throws XMLStreamException
    {
        writeStartDocument();
    }

    public void writeCharacters(String text) throws XMLStreamException
    {
        writeCharacters(text.toCharArray(), 0, text.length());
    }

    public void writeCharacters(char[] text, int start, int len) throws XMLStreamException
    {
        try
        {
            // This runs even for empty text, so writing "" still passes an open start tag on; only
            // non-empty text is sent as characters.
            closeTag();
            if (len > 0)
                m_xhandler.characters(text, start, len);
        }
        catch (Exception e)
        {
            throw fail(e);
        }
    }

    public String getPrefix(String uri) throws XMLStreamException
    {
        // Innermost maps are searched first, and a binding counts only while looking up its prefix
        // still yields uri, so a prefix rebound in an inner element is skipped. With a→urn:1
        // outside and a→urn:2 inside, getPrefix("urn:1") finds the outer entry but rejects it.
        // Several prefixes for one URI in one map come out in HashMap order.
        for (int i = m_bindings.size() - 1; i >= 0; i--)
            for (java.util.Map.Entry<String, String> e : m_bindings.get(i).entrySet())
                if (e.getValue().equals(uri) && uri.equals(lookup(e.getKey())))
                    return e.getKey();
        return m_context != null ? m_context.getPrefix(uri) : null;
    }

    /** Binds a prefix for the elements and attributes that follow in the current element. */
    public void setPrefix(String prefix, String uri) throws XMLStreamException
    {
        // The top map belongs to the innermost open element, or is the bottom map before any
        // element, so the binding is dropped when that element ends.
        scope().put(prefix, uri);
    }

    public void setDefaultNamespace(String uri) throws XMLStreamException
    {
        setPrefix("", uri);
    }

    public void setNamespaceContext(NamespaceContext context) throws XMLStreamException
    {
        m_context = context;
    }

    public NamespaceContext getNamespaceContext()
    {
        // The view is live: each answer reflects the bindings at the time of the call.
        return new NamespaceContext()
        {
            public String getNamespaceURI(String prefix)
            {
                String uri = lookup(prefix);
                // An unbound prefix gives NULL_NS_URI rather than null.
                return uri == null ? XMLConstants.NULL_NS_URI : uri;
            }

            public String getPrefix(String namespaceURI)
            {
                try
                {
                    return XMLStreamWriter2XHandler.this.getPrefix(namespaceURI);
                }
                catch (XMLStreamException e)
                {
                    return null;
                }
            }

            public Iterator<String> getPrefixes(String namespaceURI)
            {
                // Holds at most one prefix, the one getPrefix would return.
                ArrayList<String> list = new ArrayList<String>();
                String pre = getPrefix(namespaceURI);
                if (pre != null)
                    list.add(pre);
                return list.iterator();
            }
        };
    }

    public Object getProperty(String name)
    {
        // No properties are supported, and every name is rejected.
        throw new IllegalArgumentException(name);
    }
}
