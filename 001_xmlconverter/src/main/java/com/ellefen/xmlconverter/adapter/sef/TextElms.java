package com.ellefen.xmlconverter.adapter.sef;

/**
 * Title of an element from .TEXT.
 */
class TextElms
{
	private String m_title;

	TextElms(String title)
	{
		m_title = title;
	}

	String getTitle()
	{
		return m_title;
	}
}
