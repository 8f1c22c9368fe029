package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.adapter.AdapterBase;

/**
 * SEF adapter: an EDI standard exchange format file to its XML description. Placeholder: the
 * parsing is filled in with the SEF adapter.
 */
public class SEF extends AdapterBase
{
	public SEF()
	{
	}

	public String getUrlName()
	{
		return "SEF";
	}

	public String getDescription()
	{
		return "EDI Standard Exchange Format";
	}

	public String getExtensions()
	{
		return "sef";
	}

	public boolean next() throws Exception
	{
		return false;
	}

	/**
	 * Maps a name from a .SETS line to its item name; group keys stay unchanged.
	 */
	static String convertMaskNameToPdsName(String name)
	{
		return name;
	}
}
