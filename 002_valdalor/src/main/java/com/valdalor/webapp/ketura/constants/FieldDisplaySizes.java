package com.valdalor.webapp.ketura.constants;

/**
 * Display sizes, in characters, of the items of generated schemas.
 */
public class FieldDisplaySizes
{
	/** an int with sign: -2147483648 */
	public static final int SIZE_INTEGER = 11;
}
// end class FieldDisplaySizes
