package com.ellefen.xmlconverter.interfaces;

import com.ellefen.xmlconverter.adapter.AdapterBase;

/**
 * methods that enable an XBase object to initialize an Adapter-related object
 * 
 */
public interface IConverterStarter {
	/**
	 * Initialize an object with the data from AdapterBase
	 * 
	 * @param pba
	 *            the AdapterBase instance
	 * @throws Exception
	 */
	public void initTo(AdapterBase pba) throws Exception;
}
