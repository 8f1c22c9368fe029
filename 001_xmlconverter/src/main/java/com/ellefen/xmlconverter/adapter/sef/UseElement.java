package com.ellefen.xmlconverter.adapter.sef;

/**
 * Use of an element (or composite) in a segment (.SEGS): count 0 is unbounded, require is one of
 * M, O, C, F, X.
 */
class UseElement
{
	private String m_name;
	private char m_require;
	private int m_count;

	UseElement(String name, char require, int count)
	{
		m_name = name;
		m_require = require;
		m_count = count;
	}

	String getName()
	{
		return m_name;
	}

	char getRequire()
	{
		return m_require;
	}

	int getCount()
	{
		return m_count;
	}
}
