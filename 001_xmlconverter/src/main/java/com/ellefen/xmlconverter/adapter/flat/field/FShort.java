package com.ellefen.xmlconverter.adapter.flat.field;

/**
   Convert a short field.
   Takes string input, returns string output.
*/
public class FShort extends Field
{
    /**
       Convert the input to output.
       @param in - an array of input characters
       @param start - the start of input relative to in
       @param end - the end of input relative to in
       @return the output string
    */
    public String convert(char[] in, int start, int end)
    {
	/* Make sure we have enough input */

	if (end - start < 2)
	    return "";

	/* Convert bytes to a short */

	int val;

	// Each char contributes its low 8 bits, and m_endian makes the first byte high: 0x01,0x02
	// gives 258, otherwise 513. When signed, 65535 becomes -1.
	if (m_endian)
	    val = (in[start]     & 0xFF) * 256 + 
		  (in[start + 1] & 0xFF);
	else
	    val = (in[start + 1] & 0xFF) * 256 + 
		  (in[start]     & 0xFF);

	/* Apply signed correction */

	if (m_signed && val > 32767)
	    val -= 65536;

	/* Return value */

	return rescaleNumber("" + val, m_scale);
    }
}
