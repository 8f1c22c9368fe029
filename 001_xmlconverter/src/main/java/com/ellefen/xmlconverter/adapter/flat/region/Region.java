package com.ellefen.xmlconverter.adapter.flat.region;

import com.ellefen.xmlconverter.adapter.flat.Chars;
import com.ellefen.xmlconverter.adapter.flat.Flat;
import com.ellefen.xmlconverter.exception.ConverterArgumentException;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A region of a flat file: a run of records of the same layout. A region is set up from its
 * <code>region</code> element: <code>name</code> (the element written around its rows),
 * <code>records</code> (how many records it holds; none: up to the end), <code>eol</code> (the
 * record terminator; none: fixed regions read <code>width</code> characters a record, lines
 * regions take all input as one record), <code>sep</code> (lines: field separator),
 * <code>quotes</code>, <code>escape</code>, <code>twice="yes"</code> (a doubled quote inside quotes
 * is one quote), <code>toss</code> (characters skipped before a field), <code>collapse="yes"</code>
 * (adjacent separators count as one), <code>first="yes"</code> (the first record gives the field
 * names), <code>skip</code> (leading records skipped), <code>omit="yes"</code> (records read, none
 * written), <code>ignore</code> (records starting so are skipped), <code>stop</code> (text ending
 * the input), <code>offset</code> (name of a row attribute holding the record's offset), and its
 * <code>row</code> elements.
 */
public abstract class Region
{
    protected Flat m_document;
    protected char m_nameMode;
    protected char[] m_stop = new char[0];
    protected int m_split = -1;
    protected char[] m_eol = new char[0];
    protected int m_width;
    protected boolean m_omit;
    protected boolean m_ignore;
    protected int m_skip;
    protected java.util.List m_rows = new java.util.ArrayList();
    protected char[] m_sep = new char[0];
    protected boolean m_twice;

    private String m_name;
    private String m_offsetName;
    private char[] m_ignoreRow;
    private char[] m_quotes;
    private char[] m_escape;
    private char[] m_toss;
    private boolean m_collapse;

    protected Region()
    {
    }

    protected void init(Flat flat)
    {
        m_document = flat;
    }

    /**
     * Takes the region's settings and rows from its element.
     */
    public void configure(Element e) throws ConverterArgumentException
    {
        m_name = Flat.getOption(e, "name", "region");
        m_offsetName = Flat.getOption(e, "offset", "");
        m_nameMode = Flat.isYes(Flat.getOption(e, "first", "no")) ? 'F' : ' ';
        m_stop = Flat.getOption(e, "stop", "").toCharArray();
        m_split = Integer.parseInt(Flat.getOption(e, "records", "-1"));
        m_eol = Flat.getOption(e, "eol", "").toCharArray();
        m_width = Integer.parseInt(Flat.getOption(e, "width", "0"));
        m_omit = Flat.isYes(Flat.getOption(e, "omit", "no"));
        m_skip = Integer.parseInt(Flat.getOption(e, "skip", "0"));
        m_sep = Flat.getOption(e, "sep", "").toCharArray();
        m_twice = Flat.isYes(Flat.getOption(e, "twice", "no"));
        m_ignoreRow = Flat.getOption(e, "ignore", "").toCharArray();
        m_quotes = Flat.getOption(e, "quotes", "").toCharArray();
        m_escape = Flat.getOption(e, "escape", "").toCharArray();
        m_toss = Flat.getOption(e, "toss", "").toCharArray();
        m_collapse = Flat.isYes(Flat.getOption(e, "collapse", "no"));

        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals("row"))
                m_rows.add(new Row((Element) n));
    }

    /**
     * @return the name of the element written around the region's rows
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * @return the name of the row attribute holding the record's offset, empty for none
     */
    public String getOffsetName()
    {
        return m_offsetName;
    }

    /**
     * @return the offset of the region's first record
     */
    protected long getStart() throws IOException
    {
        return m_document.getPosition();
    }

    protected boolean isIgnoreRow(char[] record)
    {
        if (m_ignoreRow.length == 0 || record.length < m_ignoreRow.length)
            return false;
        for (int i = 0; i < m_ignoreRow.length; ++i)
            if (record[i] != m_ignoreRow[i])
                return false;
        return true;
    }

    protected boolean isEqualChar(char c)
    {
        return c == '=';
    }

    protected boolean isEscapeChar(char c)
    {
        return Chars.isCharIn(m_escape, c);
    }

    protected boolean isLeftDelim(char c)
    {
        return Chars.isCharIn(m_quotes, c);
    }

    protected char matchDelim(char open)
    {
        return open;
    }

    protected boolean isToss(char c)
    {
        return Chars.isCharIn(m_toss, c);
    }

    protected boolean isSepString(char[] rec, int pos, int end)
    {
        if (m_sep.length == 0 || pos + m_sep.length > end)
            return false;
        for (int i = 0; i < m_sep.length; ++i)
            if (rec[pos + i] != m_sep[i])
                return false;
        return true;
    }

    protected boolean getCollapse()
    {
        return m_collapse;
    }

    public boolean hasAnyOutputFields()
    {
        return true;
    }

    public abstract void startRegion() throws IOException;

    public abstract void endRegion() throws Exception;

    public abstract boolean convertRow() throws Exception;
}
