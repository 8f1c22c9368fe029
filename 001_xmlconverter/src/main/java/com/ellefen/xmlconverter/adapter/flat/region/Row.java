package com.ellefen.xmlconverter.adapter.flat.region;

import com.ellefen.xmlconverter.adapter.flat.field.Field;

import java.util.ArrayList;

/**
 * A kind of record in a region: its selector pattern and its fields. Placeholder: filled in with
 * the flat-file adapter.
 */
public class Row
{
    private char[] m_pattern;
    private ArrayList<Field> m_fields = new ArrayList<Field>();

    /**
     * @return true when the row has no selector, so it takes the records no other row takes
     */
    boolean isEmptyPattern()
    {
        return m_pattern == null || m_pattern.length == 0;
    }

    boolean isPattern(char[] record)
    {
        return false;
    }

    int getFieldCount()
    {
        return m_fields.size();
    }

    Field getField(int i)
    {
        return m_fields.get(i);
    }
}
