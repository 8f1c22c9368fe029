package com.ellefen.xmlconverter.adapter.flat.region;

import com.ellefen.xmlconverter.adapter.flat.Flat;
import com.ellefen.xmlconverter.adapter.flat.field.Field;
import com.ellefen.xmlconverter.exception.ConverterArgumentException;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A kind of record in a region: its selector pattern and its fields. A row is set up from its
 * <code>row</code> element: <code>name</code> (the element written per record), <code>pattern</code>
 * (the text a record holds at <code>at</code>, default 0, to be of this row; none: the row takes the
 * records no other row takes), and its <code>field</code> elements in record order.
 */
public class Row
{
    private String m_name;
    private char[] m_pattern;
    private int m_at;
    private ArrayList<Field> m_fields = new ArrayList<Field>();

    Row(Element row) throws ConverterArgumentException
    {
        m_name = Flat.getOption(row, "name", "row");
        m_pattern = Flat.getOption(row, "pattern", "").toCharArray();
        m_at = Integer.parseInt(Flat.getOption(row, "at", "0"));

        // A field without offset starts where the one before ends by its width.
        int offset = 0;
        for (Node n = row.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals("field"))
            {
                Field f = Field.create((Element) n, (Element) row.getParentNode(), offset);
                m_fields.add(f);
                offset = f.getOffset() + Integer.parseInt(Flat.getOption((Element) n, "width", "0"));
            }
    }

    /**
     * @return true when the row has no selector, so it takes the records no other row takes
     */
    boolean isEmptyPattern()
    {
        return m_pattern == null || m_pattern.length == 0;
    }

    boolean isPattern(char[] record)
    {
        if (m_at + m_pattern.length > record.length)
            return false;
        for (int i = 0; i < m_pattern.length; ++i)
            if (record[m_at + i] != m_pattern[i])
                return false;
        return true;
    }

    public String getName()
    {
        return m_name;
    }

    public int getFieldCount()
    {
        return m_fields.size();
    }

    public Field getField(int i)
    {
        return m_fields.get(i);
    }
}
