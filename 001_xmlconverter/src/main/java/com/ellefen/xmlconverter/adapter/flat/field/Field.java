package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.adapter.flat.Chars;
import com.ellefen.xmlconverter.adapter.flat.Flat;
import com.ellefen.xmlconverter.exception.ConverterArgumentException;
import com.ellefen.xmlconverter.exception.InvalidFormatException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.Translate;

import java.text.Normalizer;

import org.w3c.dom.Element;

/**
 * A field of a flat-file row and the decoding of its value. A field is set up from its
 * <code>field</code> element in the configuration document: <code>type</code> (BCD, binary,
 * boolean, byte, date, date-time, decimal, integer, long, number, short, string, time),
 * <code>name</code> (none: not written), <code>attribute="yes"</code> (written as an attribute of
 * the row), <code>offset</code> or <code>width</code> (fixed regions), <code>pad</code>,
 * <code>delim</code> (a trailing delimiter), and the options of its type; <code>quotes</code>,
 * <code>escape</code> and <code>twice</code> come from its region.
 */
public abstract class Field
{
    protected String m_arch = "NBCD";
    protected boolean m_packed;
    protected int m_scale;
    protected boolean m_signed;
    protected boolean m_endian = true;
    protected char m_binary;
    protected String m_boolTrue = "true";
    protected String m_boolFalse = "false";
    protected String m_boolUnknown = "";
    protected java.util.Map m_boolMap = new java.util.HashMap();
    protected char[] m_dateOrder = "YMD".toCharArray();
    protected char[] m_dateSep = new char[0];
    protected int m_century;
    protected char[] m_timeSep = { ':' };
    protected char[] m_dtSep = { 'T', ' ' };
    protected int m_base = 10;
    protected boolean m_clang;
    protected boolean m_money;
    protected boolean m_white;

    private int m_offset;
    private String m_fieldName;
    private boolean m_attribute;
    private char m_pad = ' ';
    private char m_delim;
    private char[] m_quotes = new char[0];
    private char[] m_escape = new char[0];
    private boolean m_twice;
    private char[] m_thousands = { ',' };
    private char[] m_decimal = { '.' };

    /**
     * A field of the given type, set up from its element.
     * @param e - the field element
     * @param region - the element of its region
     * @param offset - the start of the field when its element gives none
     */
    public static Field create(Element e, Element region, int offset) throws ConverterArgumentException
    {
        String type = Flat.getOption(e, "type", "string");
        Field f;
        if (type.equalsIgnoreCase("BCD"))
            f = new FBCD();
        else if (type.equals("binary"))
            f = new FBinary();
        else if (type.equals("boolean"))
            f = new FBoolean();
        else if (type.equals("byte"))
            f = new FByte();
        else if (type.equals("date"))
            f = new FDate();
        else if (type.equals("date-time"))
            f = new FDateTime();
        else if (type.equals("decimal"))
            f = new FDecimal();
        else if (type.equals("integer"))
            f = new FInteger();
        else if (type.equals("long"))
            f = new FLong();
        else if (type.equals("number"))
            f = new FNumber();
        else if (type.equals("short"))
            f = new FShort();
        else if (type.equals("string"))
            f = new FString();
        else if (type.equals("time"))
            f = new FTime();
        else
            throw new ConverterArgumentException(Translate.format("flat.type", type));

        f.m_offset = Integer.parseInt(Flat.getOption(e, "offset", "" + offset));
        f.m_fieldName = Flat.getOption(e, "name", "");
        f.m_attribute = Flat.isYes(Flat.getOption(e, "attribute", "no"));
        f.m_pad = firstChar(Flat.getOption(e, "pad", " "));
        f.m_delim = firstChar(Flat.getOption(e, "delim", ""));
        f.m_quotes = Flat.getOption(region, "quotes", "").toCharArray();
        f.m_escape = Flat.getOption(region, "escape", "").toCharArray();
        f.m_twice = Flat.isYes(Flat.getOption(region, "twice", "no"));

        f.m_arch = Flat.getOption(e, "arch", f.m_arch);
        f.m_packed = Flat.isYes(Flat.getOption(e, "packed", "no"));
        f.m_scale = Integer.parseInt(Flat.getOption(e, "scale", "0"));
        f.m_signed = Flat.isYes(Flat.getOption(e, "signed", "no"));
        f.m_endian = !Flat.getOption(e, "endian", "big").equals("little");
        f.m_binary = firstChar(Flat.getOption(e, "binary", "printable"));
        f.m_boolTrue = Flat.getOption(e, "true", f.m_boolTrue);
        f.m_boolFalse = Flat.getOption(e, "false", f.m_boolFalse);
        f.m_boolUnknown = Flat.getOption(e, "unknown", f.m_boolUnknown);
        // Words read as true or false, lower case, "word=y" or "word=n", comma-separated.
        String words = "true=y,yes=y,y=y,t=y,on=y,false=n,no=n,n=n,f=n,off=n," + Flat.getOption(e, "words", "");
        for (String w : words.split(","))
            if (w.indexOf('=') > 0)
                f.m_boolMap.put(w.substring(0, w.indexOf('=')).toLowerCase(), w.substring(w.indexOf('=') + 1));
        f.m_dateOrder = Flat.getOption(e, "order", "YMD").toCharArray();
        f.m_dateSep = Flat.getOption(e, "dateSep", "").toCharArray();
        f.m_century = Integer.parseInt(Flat.getOption(e, "century", "0"));
        f.m_timeSep = Flat.getOption(e, "timeSep", ":").toCharArray();
        f.m_dtSep = Flat.getOption(e, "dateTimeSep", "T ").toCharArray();
        f.m_base = Integer.parseInt(Flat.getOption(e, "base", "10"));
        f.m_clang = Flat.isYes(Flat.getOption(e, "clang", "no"));
        f.m_money = Flat.isYes(Flat.getOption(e, "money", "no"));
        f.m_white = Flat.isYes(Flat.getOption(e, "white", "no"));
        f.m_thousands = Flat.getOption(e, "thousands", ",").toCharArray();
        f.m_decimal = Flat.getOption(e, "decimal", ".").toCharArray();
        return f;
    }

    private static char firstChar(String s)
    {
        return s.length() == 0 ? 0 : s.charAt(0);
    }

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
        boolean neg = digits.startsWith("-");
        StringBuilder sb = new StringBuilder(neg ? digits.substring(1) : digits);
        while (sb.length() > 0 && sb.charAt(0) == '0')
            sb.deleteCharAt(0);
        // An empty digit string is zero, and zero has no sign.
        if (sb.length() == 0)
            neg = false;
        for (int i = 0; i < scale && sb.length() > 0; ++i)
            sb.append('0');
        if (scale < 0)
        {
            while (sb.length() <= -scale)
                sb.insert(0, '0');
            sb.insert(sb.length() + scale, '.');
        }
        else if (sb.length() == 0)
            sb.append('0');
        if (neg)
            sb.insert(0, '-');
        return sb.toString();
    }

    /**
     * Drops the quotes around the field, with its escapes and doubled quotes inside, or else a
     * trailing delimiter. The text is shifted left in place.
     * @return the new end after the field's delimiters are dropped
     */
    int trimDelim(char[] buf, int start, int end)
    {
        boolean quoted = end - start > 1 && Chars.isCharIn(m_quotes, buf[start]) && buf[end - 1] == buf[start];
        if (!quoted)
        {
            if (m_delim != 0 && end > start && buf[end - 1] == m_delim)
                --end;
            if (m_escape.length == 0)
                return end;
        }
        char quote = buf[start];
        int from = quoted ? start + 1 : start;
        int to = quoted ? end - 1 : end;
        int o = start;
        for (int i = from; i < to; ++i)
        {
            if (Chars.isCharIn(m_escape, buf[i]) && i + 1 < to)
                ++i;
            else if (quoted && m_twice && buf[i] == quote && i + 1 < to && buf[i + 1] == quote)
                ++i;
            buf[o++] = buf[i];
        }
        return o;
    }

    /**
     * Drops the pad character on both sides; the text is shifted left in place.
     * @return the new end after the padding is dropped
     */
    int trimPadding(char[] buf, int start, int end)
    {
        while (end > start && buf[end - 1] == m_pad)
            --end;
        int i = start;
        while (i < end && buf[i] == m_pad)
            ++i;
        System.arraycopy(buf, i, buf, start, end - i);
        return end - (i - start);
    }

    /**
     * @return the new end after whitespace runs are collapsed and trimmed
     */
    int normalizeSpace(char[] buf, int start, int end)
    {
        int o = start;
        boolean white = false;
        for (int i = start; i < end; ++i)
        {
            if (Character.isWhitespace(buf[i]))
                white = o > start;
            else
            {
                if (white)
                    buf[o++] = ' ';
                white = false;
                buf[o++] = buf[i];
            }
        }
        return o;
    }

    /**
     * @return the character upper-cased and without its accent: \u00e9 gives E
     */
    static char normalizeChar(char c)
    {
        if (c >= 0x80)
            c = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0);
        return Character.toUpperCase(c);
    }

    boolean isThousands(char c)
    {
        return Chars.isCharIn(m_thousands, c);
    }

    boolean isDecimal(char c)
    {
        return Chars.isCharIn(m_decimal, c);
    }

    public int getOffset()
    {
        return m_offset;
    }

    /**
     * Names the field from a header record: delimiters and padding are dropped, and characters
     * that cannot be in an XML name become '_'.
     */
    public void setFieldName(String name)
    {
        char[] c = name.toCharArray();
        int end = trimPadding(c, 0, trimDelim(c, 0, c.length));
        for (int i = 0; i < end; ++i)
            if (!(Character.isLetterOrDigit(c[i]) || c[i] == '_' || c[i] == '-' || c[i] == '.')
                || (i == 0 && !(Character.isLetter(c[i]) || c[i] == '_')))
                c[i] = '_';
        m_fieldName = new String(c, 0, end);
    }

    /**
     * @return the field's element or attribute name, empty when the field is not written
     */
    public String getFieldName()
    {
        return m_fieldName;
    }

    public boolean isAttribute()
    {
        return m_attribute;
    }
}
