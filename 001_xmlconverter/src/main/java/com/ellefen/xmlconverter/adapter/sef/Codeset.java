package com.ellefen.xmlconverter.adapter.sef;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Code values of an element (.CODES), in the order they were given; a code given twice is kept
 * once.
 */
class Codeset
{
	private final LinkedHashMap m_codes = new LinkedHashMap();

	void add(String code)
	{
		m_codes.put(code, code);
	}

	void add(List codes)
	{
		for (int i = 0; i < codes.size(); i++)
			add((String) codes.get(i));
	}

	boolean isEmpty()
	{
		return m_codes.isEmpty();
	}

	/**
	 * @return the code values as keys, in output order
	 */
	Map collapse()
	{
		return m_codes;
	}
}
