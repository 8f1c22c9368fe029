/*
 * A repeating group in a message tree: it holds its parent, name, repeat count, ordinal, position
 * and table number, and keeps its children in add order. Its requirement is taken from its first
 * child, so getRequire and getRequired throw when the group has no children. getNotUsed returns
 * false for every group.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.utilities.Translate;

import java.util.ArrayList;
import java.util.Iterator;

class Group implements Parent, Child
{
	private Parent m_parent;
	private String m_name;
	private int m_count;
	private int m_ordinal;
	private int m_position;
	private int m_table;
	
	Group(Parent parent, String name, int count, int ordinal, int position, int table) 
	{
		m_parent = parent;
		m_name = name;
		m_count = count;
		m_ordinal = ordinal;
		m_position = position;
		m_table = table;
	}

	/**
	 * Children in the order add was called; element 0 decides the group's requirement.
	 */
	private ArrayList m_children = new ArrayList();
	
	public void add(Child newChild)
	{
		m_children.add(newChild);
	}
	
	public Iterator iterator()
    {
		return(m_children.iterator());
	}
	
	public String getName() 
	{
		return m_name;
	}

	public int getCount() 
	{
		return m_count;
	}
	
	/**
	 * Delegates to the first child, which may itself be a Group, so the lookup descends until it
	 * reaches a segment.
	 */
	public char getRequire() 
	throws SEFParserException
	{
		if (m_children.size() == 0)
		{
			throw new SEFParserException(Translate.format("sef.group.none",m_name, Integer.toString(m_ordinal)));
		}
		return((Child)m_children.get(0)).getRequire();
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
		return(m_table);
    }
	
	public boolean getRequired()
	throws SEFParserException
	{
		// Only 'M' counts as required; 'C', 'O' and 'F' all give false.
		return(getRequire() == 'M');
	}
	
	public boolean getNotUsed()
	{
		return(false);
	}
}
