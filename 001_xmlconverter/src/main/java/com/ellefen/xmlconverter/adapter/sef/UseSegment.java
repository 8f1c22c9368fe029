package com.ellefen.xmlconverter.adapter.sef;

/**
 * Use of a segment in a message: count 0 is unbounded, require is one of M, O, C, F, and marked is
 * ' ' or one of . ! $ - &amp;.
 */
class UseSegment implements Child
{
	private Parent m_parent;
	private String m_name;
	private int m_count;
	private char m_require;
	private int m_ordinal;
	private int m_position;
	private int m_table;
	private char m_marked;

	UseSegment(Parent parent, String name, int count, char require, int ordinal, int position, int table, char marked)
	{
		m_parent = parent;
		m_name = name;
		m_count = count;
		m_require = require;
		m_ordinal = ordinal;
		m_position = position;
		m_table = table;
		m_marked = marked;
	}

	public String getName()
	{
		return m_name;
	}

	public int getCount()
	{
		return m_count;
	}

	public char getRequire()
	{
		return m_require;
	}

	public Parent getParent()
	{
		return m_parent;
	}

	public int getOrdinal()
	{
		return m_ordinal;
	}

	public int getPosition()
	{
		return m_position;
	}

	public int getTable()
	{
		return m_table;
	}

	public boolean getRequired()
	{
		return m_require == 'M';
	}

	/**
	 * A segment marked '.' is not used.
	 */
	public boolean getNotUsed()
	{
		return m_marked == '.';
	}

	char getMarked()
	{
		return m_marked;
	}
}
