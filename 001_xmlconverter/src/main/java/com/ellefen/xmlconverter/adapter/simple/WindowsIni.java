/*
 * Converts Windows .ini text to XML and XML back to .ini text, and writes a fixed XML Schema for
 * the XML form. initToXml or initToXsd chooses the mode by setting one of m_cursor and m_xsd and
 * clearing the other. next() then drives either IniCursor, which reads the source line by line, or
 * nextXsd, which writes the whole schema in a single call. IniHandler takes XML events and writes
 * sections, keys and comments to the result stream.
 */
package com.ellefen.xmlconverter.adapter.simple;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XHandlerBase;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XWriterInterner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;

public class WindowsIni extends AdapterBase
{
    public WindowsIni()
    {
    }

    public String getUrlName()
    {
        return "WinIni";
    }

    public String getDescription()
    {
        return "Windows .ini File";
    }

    public String getExtensions()
    {
        return "ini";
    }

    public String getNativeEncodingString()
    {
        return "cp1252";
    }

    public boolean canToXsd()
    {
        return true;
    }

    /**
     * The schema is fixed, and nextXsd reads no input.
     */
    public boolean requiresSourceForSchema()
    {
        return false;
    }

    public static String getParametersList()
    {
        return AdapterBase.getParametersList("cp1252");
    }

    protected void initToXml(XWriter xw)
    {
        m_cursor = new IniCursor(this, xw);
        m_xsd = null;
    }

    public boolean next()
      throws Exception
    {
        if(m_cursor == null)
            return nextXsd();
        else
            return m_cursor.next();
    }

    private IniCursor m_cursor;

    /**
     * m_state is 0 before <ini> is opened, 1 inside <ini> with no section open, 2 with a section
     * open, and 3 once both are closed.
     */
    private class IniCursor
    {

        // emits one non-blank line per call
        private boolean next()
          throws Exception
        {
            if(m_state == 3)
                return false;
            String line;
            // The source reader is opened on the first call, not at construction.
            if(m_br == null)
                m_br = m_parent.getSourceAsCharacterStream();
            if(m_state == 0)
            {
                m_xw.startElement(m_parent.getNameTable().Add("ini"));
                m_state = 1;
            }
            int start;
            do
            {
                line = m_br.readLine();
                // At end of input the open section, if any, and <ini> are closed; this call still
                // returns true, and later calls return false.
                if(line == null)
                {
                    if(m_state > 1)
                        m_xw.endElement();
                    m_xw.endElement();
                    m_state = 3;
                    return true;
                }
                // Leading spaces and tabs are skipped, and lines made only of them are passed
                // over.
                for(start = 0; start < line.length() && (line.charAt(start) == ' ' || line.charAt(start) == '\t'); start++);
            } while(start >= line.length());
            if(line.charAt(start) == ';')
                m_xw.comment(line.substring(start + 1));
            else
            if(line.charAt(start) == '[' && line.lastIndexOf(93) > start)
            {
                // A '[' line counts as a section only if a ']' follows it; the name is the text
                // between the '[' and the last ']', and an open section is closed first.
                if(m_state == 2)
                    m_xw.endElement();
                String t = line.substring(start + 1);
                t = t.substring(0, t.lastIndexOf(93));
                m_xw.startElement(m_name_section);
                m_xw.attribute(m_name_name, t);
                m_state = 2;
            } else
            if(line.indexOf('=') == -1)
            {
                // A line without '=' is kept whole as a comment, leading whitespace included.
                m_xw.comment(line);
            } else
            {
                // The name is the text before the first '=' and the value is all the text after
                // it, neither trimmed: 'a = b=c' gives name 'a ' and value ' b=c'.
                String t = line.substring(start);
                String v = t.substring(t.indexOf('=') + 1);
                String n = t.substring(0, t.indexOf('='));
                m_xw.startElement(m_name_key);
                m_xw.attribute(m_name_name, n);
                m_xw.characters(v);
                m_xw.endElement();
            }
            return true;
        }

        private WindowsIni m_parent;
        private BufferedReader m_br;
        private XWriter m_xw;
        private int m_state;
        private String m_name_section;
        private String m_name_name;
        private String m_name_key;


        /**
         * The three names are added to the parent's name table once and reused for every line.
         */
        IniCursor(WindowsIni parent, XWriter xw)
        {
            m_parent = parent;
            m_xw = xw;
            m_state = 0;
            m_name_section = m_parent.getNameTable().Add("section");
            m_name_name = m_parent.getNameTable().Add("name");
            m_name_key = m_parent.getNameTable().Add("key");
        }
    }

    protected XHandler getXHandlerImpl()
    {
        return new IniHandler(this);
    }

    /**
     * Writes .ini text from XML events: a named section becomes [name], a named key becomes
     * name=text, a comment becomes ;text, and other elements write nothing.
     */
    private class IniHandler extends XHandlerBase
    {

        public void startDocument()
          throws Exception
        {
            // Setup runs once, whether startDocument comes from the event source or from the first
            // startElement.
            if(!m_bof)
            {
                return;
            } else
            {
                super.startDocument();
                m_bof = false;
                m_out = m_parent.getResultAsCharacterStream();
                m_inKey = false;
                m_blanks = false;
                return;
            }
        }

        public void comment(char ch[], int start, int length)
          throws IOException
        {
            m_out.write(';');
            m_out.write(ch, start, length);
            m_out.write(m_parent.getEndOfLine());
            m_blanks = false;
        }

        public void startElement(String uri, String localName, String qname, Attributes atts)
          throws Exception
        {
            if(m_depth == 0)
                startDocument();
            m_depth++;
            m_inKey = false;
            String name = atts.getValue("name");
            if(name != null)
                if(qname.equals("section"))
                {
                    // A blank line goes before a section when a key has been written since the
                    // last comment.
                    if(m_blanks)
                        m_out.write(m_parent.getEndOfLine());
                    m_out.write('[');
                    m_out.write(name);
                    m_out.write(']');
                    m_out.write(m_parent.getEndOfLine());
                } else
                if(qname.equals("key"))
                {
                    // m_inKey lets characters() write the key's text; every start and end clears
                    // it, so text inside nested elements is dropped.
                    m_inKey = true;
                    m_out.write(name);
                    m_out.write('=');
                    m_blanks = true;
                }
        }

        public void endElement(String uri, String localName, String qname)
          throws IOException
        {
            // The line break after a key is written only if no other element started inside the
            // key.
            if(qname.equals("key") && m_inKey)
                m_out.write(WindowsIni.this.getEndOfLine());
            m_inKey = false;
            m_depth--;
            if(m_depth == 0)
                endDocument();
        }

        public void characters(char ch[], int start, int length)
          throws IOException
        {
            if(m_inKey)
                m_out.write(ch, start, length);
        }

        public void endDocument()
          throws IOException
        {
            // Runs once, when depth returns to zero, and the parent is notified in finally even if
            // flushing fails.
            if(m_eof)
                return;
            m_eof = true;
            try
            {
                m_out.flush();
            } finally
            {
                m_parent.OnInputFinished();
            }
            return;
        }

        private WindowsIni m_parent;
        private Writer m_out;
        private boolean m_inKey;
        private boolean m_blanks;
        private int m_depth = 0;
        private boolean m_bof = true;
        private boolean m_eof = false;

        public IniHandler(WindowsIni parent)
        {
            m_parent = parent;
        }
    }


    protected void initToXsd(XWriter xw, Writer out)
    {
        m_xsd = new XWriterInterner(xw, super.getNameTable());
        m_cursor = null;
    }

    // The key element, declared alike under <ini> and under <section>
    private void keyXsd()
      throws Exception
    {
        // Declares key as zero or more elements with string text and a required string name
        // attribute; the five ends close attribute, extension, simpleContent, complexType and
        // element.
        m_xsd.startElement("element");
        m_xsd.attribute("name", "key");
        m_xsd.attribute("minOccurs", "0");
        m_xsd.attribute("maxOccurs", "unbounded");
        m_xsd.startElement("complexType");
        m_xsd.startElement("simpleContent");
        m_xsd.startElement("extension");
        m_xsd.attribute("base", "xs:string");
        m_xsd.startElement("attribute");
        m_xsd.attribute("name", "name");
        m_xsd.attribute("use", "required");
        m_xsd.attribute("type", "xs:string");
        m_xsd.endElement();
        m_xsd.endElement();
        m_xsd.endElement();
        m_xsd.endElement();
        m_xsd.endElement();
    }

    private boolean nextXsd()
      throws Exception
    {
        // Writes the whole schema on the first call and clears m_xsd, so the next call returns
        // false.
        if(m_xsd == null)
        {
            return false;
        } else
        {
            m_xsd.namespace("xs", "http://www.w3.org/2001/XMLSchema");
            m_xsd.startElement("schema");
            m_xsd.startElement("element");
            m_xsd.attribute("name", "ini");
            m_xsd.startElement("complexType");
            m_xsd.startElement("sequence");
            // keys before the first section sit directly under <ini>
            keyXsd();
            // Sections are zero or more, each holding a sequence of keys and a required name
            // attribute.
            m_xsd.startElement("element");
            m_xsd.attribute("name", "section");
            m_xsd.attribute("minOccurs", "0");
            m_xsd.attribute("maxOccurs", "unbounded");
            m_xsd.startElement("complexType");
            m_xsd.startElement("sequence");
            keyXsd();
            m_xsd.endElement();
            m_xsd.startElement("attribute");
            m_xsd.attribute("name", "name");
            m_xsd.attribute("use", "required");
            m_xsd.attribute("type", "xs:string");
            m_xsd.endElement();
            // Closes the section's complexType and element, then ini's sequence, complexType and
            // element, and finally schema.
            m_xsd.endElement();
            m_xsd.endElement();
            m_xsd.endElement();
            m_xsd.endElement();
            m_xsd.endElement();
            m_xsd.endElement();
            m_xsd.endStream();
            m_xsd = null;
            return true;
        }
    }

    /**
     * Non-null only in schema mode, until the schema has been written.
     */
    private XWriter m_xsd;
}
