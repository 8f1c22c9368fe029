/*
 * Sits between a producer of XML events and another XWriter, passing each call through unchanged
 * except for names. Element, attribute, notation, DTD-root and processing-instruction names go
 * through intern first. namespace() both forwards the declaration and records its prefix and URI,
 * and the single-name startElement reads that record, so the declaration must come before the
 * elements it should cover. It stays in force for later unprefixed elements until the next
 * namespace call, whatever endElement calls come between.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.adapter.platform.NameTable;
import com.ellefen.xmlconverter.interfaces.XWriter;

import javax.xml.transform.Result;

/**
 * Forwards every call to a target XWriter, interning names through a NameTable. It writes in the
 * namespace declared on it: after namespace(prefix, uri), an element named without prefix is
 * written as prefix:name in that namespace (the schema writers name "schema", "element", ... so).
 */
public class XWriterInterner implements XWriter
{
    private final XWriter m_target;
    private final NameTable m_nt;
    /**
     * Both are null until namespace() is called. After that m_prefix is never null, and it holds
     * "" for a default namespace.
     */
    private String m_prefix;
    private String m_uri;

    public XWriterInterner(XWriter target, NameTable nt)
    {
        m_target = target;
        m_nt = nt;
    }

    private String intern(String name)
    {
        // With no name table the name passes through unchanged; otherwise whatever the table's Add
        // returns is passed on in its place.
        return m_nt == null ? name : m_nt.Add(name);
    }

    public void indent(boolean use, int space, char base, String buf)
    {
        m_target.indent(use, space, base, buf);
    }

    public void endStream() throws Exception
    {
        m_target.endStream();
    }

    public void flush() throws Exception
    {
        m_target.flush();
    }

    public void comment(String comment) throws Exception
    {
        m_target.comment(comment);
    }

    public void notation(String name, String publicId, String systemId) throws Exception
    {
        m_target.notation(intern(name), publicId, systemId);
    }

    /**
     * Attribute names are interned but never put into the declared namespace, unlike unprefixed
     * element names.
     */
    public void attribute(String name, String val) throws Exception
    {
        m_target.attribute(intern(name), val);
    }

    public void dtd(String root_name, String publicId, String systemId) throws Exception
    {
        m_target.dtd(intern(root_name), publicId, systemId);
    }

    public void startElement(String name) throws Exception
    {
        // A name that already contains ':' is taken as qualified and written as given. Example:
        // after namespace("xs", uri), startElement("schema") becomes startElement(uri, "schema",
        // "xs:schema"); after namespace(null, uri) it becomes startElement(uri, "schema",
        // "schema").
        if (m_uri != null && name.indexOf(':') < 0)
            m_target.startElement(m_uri, intern(name), intern(m_prefix.length() == 0 ? name : m_prefix + ":" + name));
        else
            m_target.startElement(intern(name));
    }

    public void startElement(String namespace, String localname, String name) throws Exception
    {
        m_target.startElement(namespace, intern(localname), intern(name));
    }

    public void endElement() throws Exception
    {
        m_target.endElement();
    }

    public int size()
    {
        return m_target.size();
    }

    public void characters(CharSequence text) throws Exception
    {
        m_target.characters(text);
    }

    public void characters(char[] chars, int start, int len) throws Exception
    {
        m_target.characters(chars, start, len);
    }

    public void namespace(String pre, String name) throws Exception
    {
        // A null prefix is stored as "" so that startElement can test its length. The target still
        // receives the prefix as given, null included, and the URI is not interned.
        m_prefix = pre == null ? "" : intern(pre);
        m_uri = name;
        m_target.namespace(pre, name);
    }

    public void processingInstruction(String target, String data) throws Exception
    {
        m_target.processingInstruction(intern(target), data);
    }

    public void encoding(String encoding) throws Exception
    {
        m_target.encoding(encoding);
    }

    public void version(String version) throws Exception
    {
        m_target.version(version);
    }

    public void bom(boolean use)
    {
        m_target.bom(use);
    }

    public void nametable(NameTable nt)
    {
        // Only the target's table changes here; intern keeps using the table given to the
        // constructor.
        m_target.nametable(nt);
    }

    public void setUserResult(Result out)
    {
        m_target.setUserResult(out);
    }

    public Result getUserResult()
    {
        return m_target.getUserResult();
    }
}
