/*
 * Ordered list of UseElement entries, filled by addElement and read back through size and
 * iterator.
 */
package com.ellefen.xmlconverter.adapter.sef;

import java.util.ArrayList;
import java.util.Iterator;

class Mask
{
	private ArrayList m_elements = new ArrayList();
	
	int size()
	{
		return(m_elements.size());
	}
	void addElement(UseElement element)
	{
		m_elements.add(element);
	}
	Iterator iterator() 
	{
		return m_elements.iterator();
	}
}
