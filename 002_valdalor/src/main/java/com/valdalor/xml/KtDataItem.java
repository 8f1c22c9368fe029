package com.valdalor.xml;

import java.util.Collections;
import java.util.Map;

/**
 * One data item of a page definition: the class of the generator that writes the item's SAX
 * output, and the item's attributes as written in the definition.
 */
public class KtDataItem
{
	/**
	 * The attribute naming the request parameter that holds the id of the object (for example the
	 * user) the item shows.
	 */
	public static final String ATTRIBUTE_OBJECT_ID_PARAMETER_NAME = "objectIdParameterName";

	private final String m_sGeneratorClassName;
	private final Map<String, String> m_mapAttributes;

	public KtDataItem(String sGeneratorClassName, Map<String, String> mapAttributes)
	{
		m_sGeneratorClassName = sGeneratorClassName;
		m_mapAttributes = Collections.unmodifiableMap(mapAttributes);
	}

	public String getGeneratorClassName()
	{
		return m_sGeneratorClassName;
	}

	/**
	 * Returns the attribute's value, or null if the definition does not give it.
	 */
	public String getAttribute(String sName)
	{
		return m_mapAttributes.get(sName);
	}
}
