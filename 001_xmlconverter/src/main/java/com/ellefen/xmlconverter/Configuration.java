package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.flat.Flat;
import com.ellefen.xmlconverter.adapter.sef.SEF;
import com.ellefen.xmlconverter.adapter.simple.CommaSepValue;
import com.ellefen.xmlconverter.adapter.simple.TabSepValue;
import com.ellefen.xmlconverter.adapter.simple.WindowsIni;
import com.ellefen.xmlconverter.exception.ConverterArgumentException;
import com.ellefen.xmlconverter.utilities.Translate;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * The registry of adapters, by URL name (WinIni, CSV, TSV, Flat, SEF).
 * <p>
 * A configuration name is an adapter's URL name followed by <code>:option=value</code> pairs,
 * options named as in the adapter's getParametersList(): <code>CSV:first=yes:sep=;</code>.
 * A configuration document is an XML document whose root element names the adapter in its
 * <code>adapter</code> attribute and gives the options as its other attributes; its child
 * elements are for the adapter (the flat-file layout):
 * <code>&lt;configuration adapter="CSV" first="yes"/&gt;</code>.
 */
public class Configuration
{
	private final LinkedHashMap<String, Class<? extends AdapterBase>> m_adapters = new LinkedHashMap<String, Class<? extends AdapterBase>>();

	public Configuration ()
	{
		add (new WindowsIni());
		add (new CommaSepValue());
		add (new TabSepValue());
		add (new Flat());
		add (new SEF());
	}

	private void add (AdapterBase adapter)
	{
		m_adapters.put (adapter.getUrlName(), adapter.getClass());
	}

	/**
	 * A fresh adapter set up by a configuration name.
	 */
	public AdapterBase createAdapter (String configurationName) throws ConverterArgumentException
	{
		if (configurationName == null)
			throw new ConverterArgumentException (Translate.format ("convImpl.Unknown", "null"));
		String[] parts = configurationName.split (":");
		AdapterBase adapter = newAdapter (parts[0]);
		for (int i = 1; i < parts.length; i++)
		{
			int eq = parts[i].indexOf ('=');
			if (eq < 0)
				throw new ConverterArgumentException (Translate.format ("convImpl.Option", parts[0], parts[i]));
			setOption (adapter, parts[i].substring (0, eq), parts[i].substring (eq + 1));
		}
		return adapter;
	}

	/**
	 * A fresh adapter set up by the root element of a configuration document.
	 */
	public AdapterBase createAdapter (Element configuration) throws ConverterArgumentException
	{
		AdapterBase adapter = newAdapter (configuration.getAttribute ("adapter"));
		NamedNodeMap attrs = configuration.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Attr a = (Attr) attrs.item (i);
			String name = a.getLocalName() != null ? a.getLocalName() : a.getName();
			if (!name.equals ("adapter") && !a.getName().startsWith ("xmlns"))
				setOption (adapter, name, a.getValue());
		}
		adapter.setConfigurationElement (configuration);
		return adapter;
	}

	private AdapterBase newAdapter (String urlName) throws ConverterArgumentException
	{
		Class<? extends AdapterBase> c = m_adapters.get (urlName);
		if (c == null)
			throw new ConverterArgumentException (Translate.format ("convImpl.Unknown", urlName));
		try
		{
			return c.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new ConverterArgumentException (e.toString());
		}
	}

	/**
	 * Passes an option to the adapter if its getParametersList() names it.
	 */
	private void setOption (AdapterBase adapter, String name, String value) throws ConverterArgumentException
	{
		for (String line : getParametersList (adapter).split ("\n"))
		{
			if (line.startsWith (name + "|"))
			{
				adapter.setOption (name, value);
				return;
			}
		}
		throw new ConverterArgumentException (Translate.format ("convImpl.Option", adapter.getUrlName(), name));
	}

	/**
	 * The adapter's own static getParametersList(), or the base list with its native encoding.
	 */
	static String getParametersList (AdapterBase adapter)
	{
		try
		{
			Method m = adapter.getClass().getMethod ("getParametersList");
			return (String) m.invoke (null);
		}
		catch (ReflectiveOperationException e)
		{
			return AdapterBase.getParametersList (adapter.getNativeEncodingString());
		}
	}
}
