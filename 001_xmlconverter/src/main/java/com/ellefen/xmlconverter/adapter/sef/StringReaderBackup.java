package com.ellefen.xmlconverter.adapter.sef;

import java.io.StringReader;

/**
 * A reader over a string that can step back one character and tell its position.
 */
class StringReaderBackup extends StringReader
{
	private final String m_text;
	private int m_pos;

	StringReaderBackup(String text)
	{
		super(text);
		m_text = text;
	}

	public int read()
	{
		if (m_pos >= m_text.length())
		{
			m_pos = m_text.length() + 1;
			return -1;
		}
		return m_text.charAt(m_pos++);
	}

	public long skip(long n)
	{
		long k = Math.max(0, Math.min(n, m_text.length() - m_pos));
		m_pos += (int) k;
		return k;
	}

	/**
	 * Un-reads the last character read; after the end, un-reads the end.
	 */
	void backup()
	{
		if (m_pos > 0)
			m_pos--;
	}

	/**
	 * @return the index of the next character
	 */
	int seek()
	{
		return Math.min(m_pos, m_text.length());
	}
}
