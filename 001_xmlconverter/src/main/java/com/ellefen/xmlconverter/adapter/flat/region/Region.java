package com.ellefen.xmlconverter.adapter.flat.region;

import com.ellefen.xmlconverter.adapter.flat.Flat;

import java.io.IOException;

/**
 * A region of a flat file: a run of records of the same layout. Placeholder: the region setup
 * and character tests are filled in with the flat-file adapter.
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

    protected Region()
    {
    }

    protected void init(Flat flat)
    {
        m_document = flat;
    }

    /**
     * @return the offset of the region's first record
     */
    protected long getStart() throws IOException
    {
        return 0;
    }

    protected boolean isIgnoreRow(char[] record)
    {
        return false;
    }

    protected boolean isEqualChar(char c)
    {
        return c == '=';
    }

    protected boolean isEscapeChar(char c)
    {
        return false;
    }

    protected boolean isLeftDelim(char c)
    {
        return false;
    }

    protected char matchDelim(char open)
    {
        return open;
    }

    protected boolean isToss(char c)
    {
        return false;
    }

    protected boolean isSepString(char[] rec, int pos, int end)
    {
        return false;
    }

    protected boolean getCollapse()
    {
        return false;
    }

    public boolean hasAnyOutputFields()
    {
        return true;
    }

    public abstract void startRegion() throws IOException;

    public abstract void endRegion() throws Exception;

    public abstract boolean convertRow() throws Exception;
}
