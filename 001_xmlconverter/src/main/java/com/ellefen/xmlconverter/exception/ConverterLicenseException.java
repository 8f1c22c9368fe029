package com.ellefen.xmlconverter.exception;

/**
 * The <code>ConverterLicenseException</code> is thrown when a license problem exists. 
 */
public class ConverterLicenseException extends ConverterException
{
	/**
	 * Construct an instance with a detailed error message.
	 * @param message
	 *            an error message specifying the license problem
	 */
	public ConverterLicenseException (String message)
	{
		super (message);
	}

	/**
	 * Wraps a lower-level failure so that license problems surface as a ConverterException.
	 */
	public ConverterLicenseException (Exception e)
	{
		super (e);
	}

	/**
	 * operation names the failing step; e is passed along as the cause.
	 */
	public ConverterLicenseException (String operation, Throwable e)
	{
		super (operation, e);
	}
}
