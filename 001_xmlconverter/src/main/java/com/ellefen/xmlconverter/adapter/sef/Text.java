package com.ellefen.xmlconverter.adapter.sef;

/**
 * Definition of a code value from .TEXT.
 */
class Text
{
	private String m_definition;

	Text(String definition)
	{
		m_definition = definition;
	}

	String getDefinition()
	{
		return m_definition;
	}
}
