package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.exception.InvalidFormatException;
import com.ellefen.xmlconverter.interfaces.XWriter;

/**
 * A field of a flat-file row and the decoding of its value. Placeholder: the field setup and the
 * trimming rules are filled in with the flat-file adapter.
 */
public abstract class Field
{
    protected String m_arch;
    protected boolean m_packed;
    protected int m_scale;
    protected boolean m_signed;
    protected boolean m_endian = true;
    protected char m_binary;
    protected String m_boolTrue;
    protected String m_boolFalse;
    protected String m_boolUnknown;
    protected java.util.Map m_boolMap;
    protected char[] m_dateOrder;
    protected char[] m_dateSep;
    protected int m_century;
    protected char[] m_timeSep;
    protected char[] m_dtSep;
    protected int m_base = 10;
    protected boolean m_clang;
    protected boolean m_money;
    protected boolean m_white;

    private int m_offset;
    private String m_fieldName;

    /**
     * The text of the field's value, from buf[start..end).
     */
    public abstract String convert(char[] buf, int start, int end) throws InvalidFormatException;

    public String convertAttribute(char[] buf, int start, int end) throws InvalidFormatException
    {
        return convert(buf, start, end);
    }

    public void convertElement(XWriter writer, char[] buf, int start, int end) throws Exception
    {
        writer.characters(convert(buf, start, end));
    }

    /**
     * Places the decimal point: digits x 10^scale, as text.
     */
    static String rescaleNumber(String digits, int scale)
    {
        throw new UnsupportedOperationException("rescaleNumber");
    }

    /**
     * @return the new end after the field's delimiters are dropped
     */
    int trimDelim(char[] buf, int start, int end)
    {
        return end;
    }

    /**
     * @return the new end after the padding is dropped
     */
    int trimPadding(char[] buf, int start, int end)
    {
        return end;
    }

    /**
     * @return the new end after whitespace runs are collapsed and trimmed
     */
    int normalizeSpace(char[] buf, int start, int end)
    {
        return end;
    }

    static char normalizeChar(char c)
    {
        return Character.toUpperCase(c);
    }

    boolean isThousands(char c)
    {
        return false;
    }

    boolean isDecimal(char c)
    {
        return c == '.';
    }

    public int getOffset()
    {
        return m_offset;
    }

    public void setFieldName(String name)
    {
        m_fieldName = name;
    }
}
