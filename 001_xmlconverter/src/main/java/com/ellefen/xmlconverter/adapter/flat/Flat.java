package com.ellefen.xmlconverter.adapter.flat;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.flat.field.Field;
import com.ellefen.xmlconverter.adapter.flat.region.Fixed;
import com.ellefen.xmlconverter.adapter.flat.region.Ignore;
import com.ellefen.xmlconverter.adapter.flat.region.Lines;
import com.ellefen.xmlconverter.adapter.flat.region.Region;
import com.ellefen.xmlconverter.adapter.flat.region.Row;
import com.ellefen.xmlconverter.exception.ConverterArgumentException;
import com.ellefen.xmlconverter.interfaces.ICancellable;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Flat-file adapter: native records to XML, laid out by the regions, rows and fields of its
 * configuration document, read in order:
 * <pre>
 * &lt;configuration adapter="Flat" root="file"&gt;
 *   &lt;region kind="fixed" name="head" records="1" eol="&amp;#10;"&gt;
 *     &lt;row name="header"&gt;&lt;field name="id" type="number" width="5"/&gt;...&lt;/row&gt;
 *   &lt;/region&gt;
 *   &lt;region kind="lines" name="items" sep="," quotes="&amp;quot;" first="yes" ...&gt;...&lt;/region&gt;
 *   &lt;region kind="ignore"/&gt;
 * &lt;/configuration&gt;
 * </pre>
 * Region and Row say their settings, Field the field types and theirs. The native data is read
 * as characters that map 1:1 to bytes (ISO-8859-1 by default), so binary fields see the bytes.
 */
public class Flat extends AdapterBase implements ICancellable
{
    private Reader m_in;
    private StringBuilder m_back = new StringBuilder();
    private long m_position;
    private XWriter m_xw;
    private String m_root;
    private ArrayList<Region> m_regions = new ArrayList<Region>();
    /**
     * The region being read; -1 before the root element is written, m_regions.size() once it is
     * ended.
     */
    private int m_current;
    private boolean m_done;
    private boolean m_aborted;

    public Flat()
    {
    }

    public String getUrlName()
    {
        return "Flat";
    }

    public String getDescription()
    {
        return "Flat File";
    }

    public String getExtensions()
    {
        return "txt";
    }

    public String getNativeEncodingString()
    {
        return "ISO-8859-1";
    }

    public static String getParametersList()
    {
        return AdapterBase.getParametersList("ISO-8859-1") + "\nroot|string|" + Translate.format("flat.root") + "|flat";
    }

    /**
     * @return the attribute of e, or dflt when e has none
     */
    public static String getOption(Element e, String name, String dflt)
    {
        return e != null && e.hasAttribute(name) ? e.getAttribute(name) : dflt;
    }

    public static boolean isYes(String value)
    {
        return value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true") || value.equals("1");
    }

    protected void initToXml(XWriter xw) throws Exception
    {
        Element conf = getConfigurationElement();
        if (conf == null)
            throw new ConverterArgumentException(Translate.format("flat.layout"));

        for (Node n = conf.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals("region"))
            {
                String kind = getOption((Element) n, "kind", "");
                Region r;
                if (kind.equals("fixed"))
                    r = new Fixed(this);
                else if (kind.equals("lines"))
                    r = new Lines(this);
                else if (kind.equals("ignore"))
                    r = new Ignore(this);
                else
                    throw new ConverterArgumentException(Translate.format("flat.kind", kind));
                r.configure((Element) n);
                m_regions.add(r);
            }

        String root = getOption("root");
        m_root = getNameTable().Add(root != null ? root : "flat");
        m_xw = xw;
        m_current = -1;
        m_done = false;
    }

    /**
     * One step: opens the root element, converts one record of the current region, or moves to
     * the next region; the last step closes the root element.
     */
    public boolean next() throws Exception
    {
        if (m_done)
            return false;
        if (m_current < 0)
        {
            m_in = getSourceAsCharacterStream();
            m_xw.startElement(m_root);
            startRegion(0);
            return true;
        }
        if (m_current < m_regions.size())
        {
            Region r = m_regions.get(m_current);
            if (!r.convertRow() || isAborted())
            {
                r.endRegion();
                startRegion(isAborted() ? m_regions.size() : m_current + 1);
            }
            return true;
        }
        m_xw.endElement();
        m_done = true;
        return true;
    }

    private void startRegion(int index) throws IOException
    {
        m_current = index;
        if (m_current < m_regions.size())
            m_regions.get(m_current).startRegion();
    }

    /**
     * @return the next max chars at most, fewer only at the end, or null at the end
     */
    public char[] read(int max) throws IOException
    {
        char[] buf = new char[max];
        int n = Math.min(max, m_back.length());
        m_back.getChars(0, n, buf, 0);
        m_back.delete(0, n);
        while (n < max)
        {
            int got = m_in.read(buf, n, max - n);
            if (got < 0)
                break;
            n += got;
        }
        if (n == 0 && max > 0)
            return null;
        m_position += n;
        if (n == max)
            return buf;
        char[] part = new char[n];
        System.arraycopy(buf, 0, part, 0, n);
        return part;
    }

    /**
     * Pushes characters back, to be read again before the rest.
     */
    public void unread(char[] buf, int off, int len)
    {
        m_back.insert(0, buf, off, len);
        m_position -= len;
    }

    public void unread(String s)
    {
        unread(s.toCharArray(), 0, s.length());
    }

    /**
     * @return the offset of the next character read
     */
    public long getPosition()
    {
        return m_position;
    }

    public void writeRegionStart(Region region) throws Exception
    {
        m_xw.startElement(getNameTable().Add(region.getName()));
    }

    public void writeRegionEnd(Region region) throws Exception
    {
        m_xw.endElement();
    }

    /**
     * Writes one record: the row's element, its attribute fields, then its element fields. Field i
     * is record[fStart[i]..fEnd[i]); fields without a name are not written.
     */
    public void writeRow(Region region, Row row, long offset, char[] record, int[] fStart, int[] fEnd, int count) throws Exception
    {
        m_xw.startElement(getNameTable().Add(row.getName()));
        if (region.getOffsetName().length() > 0)
            m_xw.attribute(getNameTable().Add(region.getOffsetName()), Long.toString(offset));
        for (int i = 0; i < count; ++i)
        {
            Field f = row.getField(i);
            if (f.isAttribute() && f.getFieldName().length() > 0)
                m_xw.attribute(getNameTable().Add(f.getFieldName()), f.convertAttribute(record, fStart[i], fEnd[i]));
        }
        for (int i = 0; i < count; ++i)
        {
            Field f = row.getField(i);
            if (!f.isAttribute() && f.getFieldName().length() > 0)
            {
                m_xw.startElement(getNameTable().Add(f.getFieldName()));
                f.convertElement(m_xw, record, fStart[i], fEnd[i]);
                m_xw.endElement();
            }
        }
        m_xw.endElement();
    }

    /**
     * Stops the conversion at the end of the record being converted.
     */
    public void cancel(Throwable reason)
    {
        m_aborted = true;
    }

    /**
     * @return true when the conversion was cancelled
     */
    public boolean isAborted()
    {
        return m_aborted;
    }
}
