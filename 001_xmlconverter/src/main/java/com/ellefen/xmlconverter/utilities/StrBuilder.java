/*
 * Wraps one StringBuilder and forwards each call to it. The editing methods return this so calls
 * can be chained, and the class implements CharSequence so the text can go wherever a CharSequence
 * is taken, such as XWriter.characters.
 */
package com.ellefen.xmlconverter.utilities;

/**
 * A string builder for the converter's own use, holding its text in a StringBuilder.
 */
public class StrBuilder implements CharSequence
{
    private final StringBuilder m_sb;

    public StrBuilder()
    {
        m_sb = new StringBuilder();
    }

    public StrBuilder(int capacity)
    {
        m_sb = new StringBuilder(capacity);
    }

    public StrBuilder(String s)
    {
        m_sb = new StringBuilder(s);
    }

    public StrBuilder append(String s)
    {
        m_sb.append(s);
        return this;
    }

    public StrBuilder append(char c)
    {
        m_sb.append(c);
        return this;
    }

    /**
     * Appends the decimal digits of i.
     */
    public StrBuilder append(int i)
    {
        m_sb.append(i);
        return this;
    }

    public StrBuilder append(CharSequence s)
    {
        m_sb.append(s);
        return this;
    }

    /**
     * offset may equal length(), which appends; beyond that it throws
     * StringIndexOutOfBoundsException.
     */
    public StrBuilder insert(int offset, char c)
    {
        m_sb.insert(offset, c);
        return this;
    }

    public StrBuilder deleteCharAt(int index)
    {
        m_sb.deleteCharAt(index);
        return this;
    }

    public StrBuilder delete(int start, int end)
    {
        m_sb.delete(start, end);
        return this;
    }

    public void setCharAt(int index, char c)
    {
        m_sb.setCharAt(index, c);
    }

    public void setLength(int length)
    {
        m_sb.setLength(length);
    }

    public char charAt(int index)
    {
        return m_sb.charAt(index);
    }

    public int length()
    {
        return m_sb.length();
    }

    /**
     * Returns a new String, so later edits to this builder do not change it.
     */
    public CharSequence subSequence(int start, int end)
    {
        return m_sb.subSequence(start, end);
    }

    public String toString()
    {
        return m_sb.toString();
    }
}
