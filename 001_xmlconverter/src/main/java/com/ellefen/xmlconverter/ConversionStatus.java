/*
 * Defines three int state codes, 0 to 2; the class is abstract, so it exists only through
 * subclasses.
 */
package com.ellefen.xmlconverter;

/**
 * State of a conversion.
 */
public abstract class ConversionStatus
{
	public static final int RUNNING = 0;
	public static final int FINISHED = 1;
	public static final int FAILED = 2;

	protected ConversionStatus ()
	{
	}
}
