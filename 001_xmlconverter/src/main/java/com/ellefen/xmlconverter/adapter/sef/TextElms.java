package com.ellefen.xmlconverter.adapter.sef;

/**
 * Title of an element from .TEXT. Placeholder: filled in with the SEF adapter.
 */
class TextElms
{
	private String m_title;

	String getTitle()
	{
		return m_title;
	}
}
