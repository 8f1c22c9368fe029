/*
 * Stand-in for the public-domain Base64 class of package net.sourceforge.iharder.base64, which no
 * package registry serves. It holds only the member this code base calls and hands the work on to
 * java.util.Base64.
 */
package net.sourceforge.iharder.base64;

public class Base64
{
	/**
	 * Decodes Base64 text. Malformed input throws the unchecked IllegalArgumentException of
	 * java.util.Base64.
	 */
	public static byte[] decode( String s )
	{
		return java.util.Base64.getDecoder().decode( s );
	}
}
