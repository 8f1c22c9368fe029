package com.ellefen.xmlconverter.adapter.flat;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.flat.region.Region;
import com.ellefen.xmlconverter.adapter.flat.region.Row;

import java.io.IOException;

/**
 * Flat-file adapter: native records to XML, laid out by the regions, rows and fields of its
 * configuration document. Placeholder: only the signatures its regions call are here.
 */
public class Flat extends AdapterBase
{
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

    public boolean next() throws Exception
    {
        return false;
    }

    /**
     * @return the next max chars at most, or null at the end
     */
    public char[] read(int max) throws IOException
    {
        return null;
    }

    public void unread(char[] buf, int off, int len)
    {
    }

    public void unread(String s)
    {
    }

    public void writeRegionStart(Region region) throws Exception
    {
    }

    public void writeRegionEnd(Region region) throws Exception
    {
    }

    public void writeRow(Region region, Row row, long offset, char[] record, int[] fStart, int[] fEnd, int count) throws Exception
    {
    }

    public boolean isAborted()
    {
        return false;
    }
}
