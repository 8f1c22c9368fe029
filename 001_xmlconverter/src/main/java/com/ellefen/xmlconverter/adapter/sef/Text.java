package com.ellefen.xmlconverter.adapter.sef;

/**
 * Definition of a code value from .TEXT. Placeholder: filled in with the SEF adapter.
 */
class Text
{
	private String m_definition;

	String getDefinition()
	{
		return m_definition;
	}
}
