/*
 * Writes XML text straight to a Writer as XWriter calls arrive. The first output of any kind
 * writes the prolog first: an optional byte-order mark, the XML declaration, and a document type
 * gathered from dtd and notation. Open elements sit on stacks of names and namespace scopes, so a
 * declaration is written only when a prefix is not already bound to the needed URI; namespace
 * calls made between tags wait for the next start tag. When indenting is on, child elements and
 * comments inside an element start on new lines, as does the end tag of an element that had any.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.adapter.platform.NameTable;
import com.ellefen.xmlconverter.interfaces.XWriter;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.transform.Result;

/**
 * XWriter that writes XML text to a Writer. A start tag stays open for attributes and namespaces
 * until content, another element or its end follows. Characters the encoding cannot hold are
 * written as character references.
 */
public class XMLTextWriter implements XWriter
{
    private final Writer m_out;
    /**
     * Built from m_encoding when the prolog is written; while it is null, every character is
     * written as it is.
     */
    private CharsetEncoder m_encoder;
    private String m_encoding;
    private String m_version = "1.0";
    private boolean m_bom;
    private boolean m_started;
    private String m_dtdRoot, m_dtdPublic, m_dtdSystem;
    /**
     * The internal subset built from notation calls, written inside the document type.
     */
    private StringBuilder m_subset;
    private NameTable m_nt;
    private Result m_userResult;

    private boolean m_indent;
    private int m_indentSpace;
    /**
     * The text repeated for each indent step: one space, unless indent supplies a non-empty one.
     */
    private String m_indentBuf = " ";

    /** open elements: qualified name and the prefixes declared on each */
    private final ArrayList<String> m_names = new ArrayList<String>();
    private final ArrayList<HashMap<String, String>> m_scopes = new ArrayList<HashMap<String, String>>();
    /** namespaces declared before the next element */
    private HashMap<String, String> m_pendingNs;
    private boolean m_tagOpen;
    /**
     * Records whether the innermost open element has had an element or comment written inside it,
     * which decides whether its end tag goes on a new line. m_childStack saves the parent's flag
     * while a child is open.
     */
    private boolean m_hasChildElement;
    private final ArrayList<Boolean> m_childStack = new ArrayList<Boolean>();

    /**
     * @param out where the text goes
     * @param encoding the encoding named in the XML declaration, or null for none
     */
    public XMLTextWriter(Writer out, String encoding)
    {
        m_out = out;
        m_encoding = encoding;
    }

    public void indent(boolean use, int space, char base, String buf)
    {
        m_indent = use;
        // A negative width counts as zero, which drops the leading indent but keeps the line
        // breaks.
        m_indentSpace = Math.max(0, space);
        if (buf != null && buf.length() > 0)
            m_indentBuf = buf;
    }

    public void encoding(String encoding)
    {
        // Once the prolog is out, the declaration can no longer change, so later calls are
        // ignored.
        if (!m_started)
            m_encoding = encoding;
    }

    public void version(String version)
    {
        if (!m_started && version != null)
            m_version = version;
    }

    public void bom(boolean use)
    {
        m_bom = use;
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

    private String name(String n)
    {
        // With a name table set, every element, attribute, target, notation and document type name
        // goes through m_nt.Add.
        return m_nt == null ? n : m_nt.Add(n);
    }

    /** Writes the byte-order mark, the XML declaration and the document type, once. */
    private void start() throws IOException
    {
        if (m_started)
            return;
        m_started = true;
        if (m_encoding != null)
        {
            try
            {
                // Charset.forName throws unchecked exceptions for an unknown or malformed name.
                // The writer then has no encoder and makes no character references, while the
                // declaration still names the encoding.
                m_encoder = Charset.forName(m_encoding).newEncoder();
            }
            catch (RuntimeException e)
            {
                m_encoder = null;
            }
        }
        if (m_bom)
            m_out.write('\uFEFF');
        m_out.write("<?xml version=\"" + m_version + "\"");
        if (m_encoding != null)
            m_out.write(" encoding=\"" + m_encoding + "\"");
        m_out.write("?>");
        if (m_indent)
            m_out.write('\n');
        // The document type appears only if dtd was called before the first output.
        if (m_dtdRoot != null)
        {
            m_out.write("<!DOCTYPE " + m_dtdRoot);
            writeIds(m_dtdPublic, m_dtdSystem);
            if (m_subset != null)
                m_out.write(" [" + m_subset + "]");
            m_out.write('>');
            if (m_indent)
                m_out.write('\n');
        }
    }

    private void writeIds(String publicId, String systemId) throws IOException
    {
        // A PUBLIC id must be followed by a system literal, so an empty one is written when none
        // is given: PUBLIC "p" "".
        if (publicId != null)
            m_out.write(" PUBLIC \"" + publicId + "\" \"" + (systemId == null ? "" : systemId) + "\"");
        else if (systemId != null)
            m_out.write(" SYSTEM \"" + systemId + "\"");
    }

    /** Ends an open start tag. */
    private void closeTag() throws IOException
    {
        // Every output path goes through here, so the prolog always comes first.
        start();
        if (m_tagOpen)
        {
            m_out.write('>');
            m_tagOpen = false;
        }
    }

    private void newLine(int depth) throws IOException
    {
        if (!m_indent)
            return;
        m_out.write('\n');
        // Writes depth times space copies of the indent text: depth 2 with space 2 and the default
        // text gives a new line and four spaces.
        for (int i = 0; i < depth * m_indentSpace; i++)
            m_out.write(m_indentBuf);
    }

    public void dtd(String root_name, String publicId, String systemId)
    {
        m_dtdRoot = name(root_name);
        m_dtdPublic = publicId;
        m_dtdSystem = systemId;
    }

    /** A notation goes into the internal subset of the document type declaration. */
    public void notation(String name, String publicId, String systemId)
    {
        if (m_subset == null)
            m_subset = new StringBuilder();
        m_subset.append("<!NOTATION ").append(name(name));
        if (publicId != null)
            m_subset.append(" PUBLIC \"").append(publicId).append('"');
        // With a public id, the system id follows it bare; on its own, it takes SYSTEM.
        if (systemId != null)
            m_subset.append(publicId == null ? " SYSTEM \"" : " \"").append(systemId).append('"');
        m_subset.append('>');
    }

    public void startElement(String name) throws Exception
    {
        startElement(null, null, name);
    }

    public void startElement(String namespace, String localname, String name) throws Exception
    {
        closeTag();
        m_userResult = null;
        // A nested element marks its parent as having element content and starts on its own line,
        // one level deeper than the parent, because m_names.size() is read before this element is
        // pushed.
        if (!m_names.isEmpty())
        {
            m_hasChildElement = true;
            newLine(m_names.size());
        }
        name = name(name);
        m_out.write('<');
        m_out.write(name);
        m_childStack.add(m_hasChildElement);
        m_hasChildElement = false;
        m_names.add(name);
        HashMap<String, String> scope = new HashMap<String, String>();
        m_scopes.add(scope);
        m_tagOpen = true;
        // Held declarations are written before the element's own namespace is checked, so a
        // binding already made by namespace is not repeated. For example, namespace("", "urn:a")
        // followed by startElement("urn:a", "x", "x") writes xmlns="urn:a" once.
        if (m_pendingNs != null)
        {
            for (String pre : m_pendingNs.keySet())
                declare(pre, m_pendingNs.get(pre));
            m_pendingNs = null;
        }
        if (namespace != null)
        {
            int colon = name.indexOf(':');
            String pre = colon < 0 ? "" : name.substring(0, colon);
            // The prefix is taken from the qualified name, and a declaration is written only when
            // the nearest binding differs. An unprefixed name in no namespace ("") therefore needs
            // none while no default namespace is bound.
            if (!namespace.equals(lookup(pre)))
                declare(pre, namespace);
        }
    }

    private String lookup(String prefix)
    {
        for (int i = m_scopes.size() - 1; i >= 0; i--)
        {
            String uri = m_scopes.get(i).get(prefix);
            if (uri != null)
                return uri;
        }
        // An unbound empty prefix means no namespace. Any other unbound prefix gives null, which
        // never equals a namespace and so forces a declaration.
        return prefix.length() == 0 ? "" : null;
    }

    private void declare(String pre, String uri) throws IOException
    {
        // Recording the binding in the open element's scope lets nested elements find it and skip
        // redeclaring it; the binding goes away when that element ends.
        m_scopes.get(m_scopes.size() - 1).put(pre, uri);
        m_out.write(pre.length() == 0 ? " xmlns" : " xmlns:" + pre);
        m_out.write("=\"");
        escape(uri, 0, uri.length(), true);
        m_out.write('"');
    }

    public void attribute(String name, String val) throws Exception
    {
        // Attributes can only be written while the start tag is still open.
        if (!m_tagOpen)
            throw new IllegalStateException("attribute " + name + " outside a start tag");
        m_out.write(' ');
        m_out.write(name(name));
        m_out.write("=\"");
        escape(val, 0, val.length(), true);
        m_out.write('"');
    }

    /**
     * Declares the prefix on the open start tag, or else on the next element.
     */
    public void namespace(String pre, String name) throws Exception
    {
        if (pre == null)
            pre = "";
        if (m_tagOpen)
            declare(pre, name);
        else
        {
            // Between tags, the last URI given for each prefix is kept and written on the next
            // start tag, in HashMap order.
            if (m_pendingNs == null)
                m_pendingNs = new HashMap<String, String>();
            m_pendingNs.put(pre, name);
        }
    }

    public void endElement() throws Exception
    {
        // An end call with no element open is ignored.
        if (m_names.isEmpty())
            return;
        String name = m_names.remove(m_names.size() - 1);
        m_scopes.remove(m_scopes.size() - 1);
        // An element with no content at all ends as an empty-element tag.
        if (m_tagOpen)
        {
            m_out.write("/>");
            m_tagOpen = false;
        }
        else
        {
            // Only an element that had child elements or comments puts its end tag on a new line,
            // so text-only content stays on the same line as its tags.
            if (m_hasChildElement)
                newLine(m_names.size());
            m_out.write("</");
            m_out.write(name);
            m_out.write('>');
        }
        // Restores the parent's flag, saved when this element started.
        m_hasChildElement = m_childStack.remove(m_childStack.size() - 1);
    }

    public int size()
    {
        return m_names.size();
    }

    public void characters(CharSequence text) throws Exception
    {
        String s = text.toString();
        // Empty text writes nothing and leaves the start tag open for more attributes.
        if (s.length() == 0)
            return;
        closeTag();
        escape(s, 0, s.length(), false);
    }

    public void characters(char[] chars, int start, int len) throws Exception
    {
        characters(new String(chars, start, len));
    }

    public void comment(String comment) throws Exception
    {
        closeTag();
        if (!m_names.isEmpty())
        {
            m_hasChildElement = true;
            newLine(m_names.size());
        }
        m_out.write("<!--");
        // A hyphen followed by another hyphen, or by the end of the text, gets a space after it,
        // so the comment never holds "--" or ends in "-". For example, "a--b" becomes "a- -b" and
        // "x-" becomes "x- ".
        m_out.write(comment.replaceAll("-(?=-|\\z)", "- "));
        m_out.write("-->");
    }

    public void processingInstruction(String target, String data) throws Exception
    {
        closeTag();
        m_out.write("<?");
        m_out.write(name(target));
        if (data != null && data.length() > 0)
        {
            m_out.write(' ');
            m_out.write(data);
        }
        m_out.write("?>");
    }

    /**
     * Closes the open elements and flushes; the Writer stays open.
     */
    public void endStream() throws Exception
    {
        // Writes the prolog even when the document had no other output.
        start();
        leave(0);
        flush();
    }

    public void flush() throws Exception
    {
        m_out.flush();
    }

    private void escape(String s, int from, int to, boolean attr) throws IOException
    {
        for (int i = from; i < to; i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
            case '&': m_out.write("&amp;"); break;
            case '<': m_out.write("&lt;"); break;
            case '>': m_out.write("&gt;"); break;
            // In attribute values, quotes, tabs and newlines become references, because
            // attribute-value normalization would otherwise turn the whitespace into spaces. A
            // carriage return always becomes a reference, because line-end handling would drop it.
            // '>' is always escaped, which also covers "]]>" in text.
            case '"': m_out.write(attr ? "&quot;" : "\""); break;
            case '\t': m_out.write(attr ? "&#9;" : "\t"); break;
            case '\n': m_out.write(attr ? "&#10;" : "\n"); break;
            case '\r': m_out.write("&#13;"); break;
            default:
                // A surrogate pair is checked as a whole. If the encoder cannot hold it, it is
                // written as one reference for the full code point, so U+1F600 becomes &#x1f600;,
                // and i then skips the low half.
                if (Character.isHighSurrogate(c) && i + 1 < to && Character.isLowSurrogate(s.charAt(i + 1)))
                {
                    String pair = s.substring(i, i + 2);
                    if (m_encoder != null && !m_encoder.canEncode(pair))
                        m_out.write("&#x" + Integer.toHexString(pair.codePointAt(0)) + ";");
                    else
                        m_out.write(pair);
                    i++;
                }
                else if (m_encoder != null && !m_encoder.canEncode(c))
                    m_out.write("&#x" + Integer.toHexString(c) + ";");
                else
                    m_out.write(c);
            }
        }
    }
}
