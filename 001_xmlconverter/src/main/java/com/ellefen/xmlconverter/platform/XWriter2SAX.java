/*
 * Turns XWriter calls into SAX events pushed straight to a ContentHandler, with comments
 * optionally sent to a LexicalHandler. An element's name, its attributes and the namespaces
 * declared for it are buffered in m_openTag, the attribute lists and m_pendingNs until closeTag()
 * sends them as startPrefixMapping calls followed by one startElement. Content, a new element,
 * endElement or endStream trigger that flush. m_names and m_scopes are pushed together in closeTag
 * and popped together in endElement, so each end reports the element's names and ends exactly the
 * prefixes its start began. startDocument is sent by the first flush or by endStream, and
 * endDocument only once.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.adapter.platform.NameTable;
import com.ellefen.xmlconverter.interfaces.XWriter;

import java.util.ArrayList;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;

import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * XWriter that hands what it is given to a SAX ContentHandler, and comments to a LexicalHandler.
 * A start tag stays open for attributes and namespaces until content, another element or its end
 * follows. Names are in the namespaces declared through namespace() or startElement, as the text
 * writer declares them. Indent, encoding, version, BOM, DTD and notations have no SAX event here.
 */
public class XWriter2SAX implements XWriter
{
    private final ContentHandler m_handler;
    private final LexicalHandler m_lexical;
    /**
     * Optional table that interns names through name(); while it is null, names pass through
     * unchanged.
     */
    private NameTable m_nt;
    private Result m_userResult;
    /**
     * Set by start() so that startDocument goes out once, before the first other event.
     */
    private boolean m_started;
    private boolean m_ended;

    /** open elements: [uri, local, qname], and the prefixes each declared */
    private final ArrayList<String[]> m_names = new ArrayList<String[]>();
    /**
     * Parallel to m_names, entry for entry, holding the prefix, uri pairs that element's start tag
     * began.
     */
    private final ArrayList<ArrayList<String>> m_scopes = new ArrayList<ArrayList<String>>();
    /** prefix, uri pairs declared for the open start tag or the next element */
    private ArrayList<String> m_pendingNs = new ArrayList<String>();
    /**
     * Holds [uri, local, qname] for the start tag not yet sent; the uri slot stays null until
     * closeTag, when the pending declarations are in scope.
     */
    private String[] m_openTag;
    /**
     * One Attributes object reused for every element and reset in closeTag.
     */
    private final AttributeSet m_atts = new AttributeSet("", "");
    /**
     * Attribute names and values kept in parallel, in written order, until closeTag resolves their
     * namespaces.
     */
    private final ArrayList<String> m_attNames = new ArrayList<String>();
    private final ArrayList<String> m_attValues = new ArrayList<String>();

    /**
     * @param lexical receives comments; may be null
     */
    public XWriter2SAX(ContentHandler handler, LexicalHandler lexical)
    {
        m_handler = handler;
        m_lexical = lexical;
    }

    private String name(String n)
    {
        return m_nt == null ? n : m_nt.Add(n);
    }

    private void start() throws Exception
    {
        if (!m_started)
        {
            m_started = true;
            m_handler.startDocument();
        }
    }

    /**
     * Resolves a prefix: "xml" is fixed, then declarations on the open start tag, then the scopes
     * from innermost out, scanning each backwards so the later of two declarations wins. An
     * undeclared empty prefix gives "", any other undeclared prefix gives null.
     */
    private String lookup(String prefix)
    {
        if (prefix.equals("xml"))
            return XMLConstants.XML_NS_URI;
        // Pending pairs count only while a start tag is open; with none open they belong to the
        // next element and must not resolve names in the current content.
        for (int i = m_pendingNs.size() - 2; m_openTag != null && i >= 0; i -= 2)
            if (m_pendingNs.get(i).equals(prefix))
                return m_pendingNs.get(i + 1);
        for (int s = m_scopes.size() - 1; s >= 0; s--)
        {
            ArrayList<String> scope = m_scopes.get(s);
            for (int i = scope.size() - 2; i >= 0; i -= 2)
                if (scope.get(i).equals(prefix))
                    return scope.get(i + 1);
        }
        return prefix.length() == 0 ? "" : null;
    }

    /**
     * For "p:item" gives "p"; for "item" gives "".
     */
    private static String prefix(String qname)
    {
        int colon = qname.indexOf(':');
        return colon < 0 ? "" : qname.substring(0, colon);
    }

    /** Ends an open start tag: its prefix mappings, then the element with its attributes. */
    private void closeTag() throws Exception
    {
        start();
        if (m_openTag == null)
            return;
        String[] tag = m_openTag;
        m_openTag = null;
        // The pending declarations become this element's scope and are pushed before any lookup,
        // so the element's own name and attributes resolve against them.
        ArrayList<String> scope = m_pendingNs;
        m_pendingNs = new ArrayList<String>();
        m_scopes.add(scope);
        for (int i = 0; i < scope.size(); i += 2)
            m_handler.startPrefixMapping(scope.get(i), scope.get(i + 1));
        String uri = lookup(prefix(tag[2]));
        // A prefix with no declaration leaves the element in no namespace rather than failing.
        tag[0] = uri == null ? "" : uri;
        m_atts.reset();
        for (int i = 0; i < m_attNames.size(); i++)
        {
            String qname = m_attNames.get(i);
            String pre = prefix(qname);
            // Unprefixed attributes are in no namespace; the default namespace does not apply to
            // them.
            String auri = pre.length() == 0 ? "" : lookup(pre);
            m_atts.addAttribute(qname, m_attValues.get(i), auri == null ? "" : auri);
        }
        m_attNames.clear();
        m_attValues.clear();
        // Pushed only after startElement, so m_names and m_scopes hold exactly the elements the
        // handler has seen start.
        m_handler.startElement(tag[0], tag[1], tag[2], m_atts);
        m_names.add(tag);
    }

    public void startElement(String name) throws Exception
    {
        startElement(null, null, name);
    }

    public void startElement(String namespace, String localname, String name) throws Exception
    {
        closeTag();
        // Any user result set earlier is dropped when a new element starts.
        m_userResult = null;
        name = name(name);
        String pre = prefix(name);
        // Without a local name it is cut from the qualified name, so "p:item" gives "item" and
        // "item" stays "item".
        m_openTag = new String[] { null, localname != null ? localname : name.substring(name.indexOf(':') + 1), name };
        // A declaration is added only when the prefix does not already map to this namespace, e.g.
        // a default namespace already bound to it is not declared again.
        if (namespace != null && !namespace.equals(lookup(pre)))
            namespace(pre, namespace);
    }

    public void attribute(String name, String val) throws Exception
    {
        if (m_openTag == null)
            throw new IllegalStateException("attribute " + name + " outside a start tag");
        m_attNames.add(name(name));
        m_attValues.add(val);
    }

    /**
     * Declares the prefix on the open start tag, or else on the next element.
     */
    public void namespace(String pre, String name) throws Exception
    {
        // A null prefix is stored as "", the default namespace.
        m_pendingNs.add(pre == null ? "" : pre);
        m_pendingNs.add(name);
    }

    public void endElement() throws Exception
    {
        // An element still open as a start tag is sent first, so an empty element gives
        // startElement then endElement; an endElement with nothing open does nothing more.
        closeTag();
        if (m_names.isEmpty())
            return;
        String[] tag = m_names.remove(m_names.size() - 1);
        m_handler.endElement(tag[0], tag[1], tag[2]);
        ArrayList<String> scope = m_scopes.remove(m_scopes.size() - 1);
        // Prefixes are ended after their element's endElement, in the order they were begun.
        for (int i = 0; i < scope.size(); i += 2)
            m_handler.endPrefixMapping(scope.get(i));
    }

    public int size()
    {
        // The open start tag counts, though it is not yet in m_names.
        return m_names.size() + (m_openTag != null ? 1 : 0);
    }

    public void characters(CharSequence text) throws Exception
    {
        String s = text.toString();
        // Empty text is dropped without closing the start tag, so attributes may still follow.
        if (s.length() == 0)
            return;
        closeTag();
        m_handler.characters(s.toCharArray(), 0, s.length());
    }

    public void characters(char[] chars, int start, int len) throws Exception
    {
        if (len == 0)
            return;
        closeTag();
        m_handler.characters(chars, start, len);
    }

    public void comment(String comment) throws Exception
    {
        closeTag();
        // The start tag is closed even when no lexical handler takes the comment.
        if (m_lexical != null)
            m_lexical.comment(comment.toCharArray(), 0, comment.length());
    }

    public void processingInstruction(String target, String data) throws Exception
    {
        closeTag();
        // A null data string goes out as "".
        m_handler.processingInstruction(name(target), data == null ? "" : data);
    }

    /**
     * Closes the open elements and ends the document, once.
     */
    public void endStream() throws Exception
    {
        // Even a writer that got no events sends startDocument before endDocument.
        start();
        leave(0);
        if (!m_ended)
        {
            m_ended = true;
            m_handler.endDocument();
        }
    }

    /**
     * Events are pushed as they are written; an open start tag stays open here.
     */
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

    /**
     * Only names passed in after this call are interned.
     */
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
}
