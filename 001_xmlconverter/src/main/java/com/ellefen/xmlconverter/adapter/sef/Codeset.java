package com.ellefen.xmlconverter.adapter.sef;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Code values of an element (.CODES). Placeholder: filled in with the SEF adapter.
 */
class Codeset
{
	private final LinkedHashMap m_codes = new LinkedHashMap();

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
