package com.ellefen.xmlconverter.adapter.flat.field;

/**
   Convert a string field.
   Takes string input, returns string output.
*/
public class FString extends Field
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
	// Delimiters come off before padding, and whitespace normalisation runs last. Each step
	// returns the new end.
	end = trimDelim(in, start, end);
	end = trimPadding(in, start, end);

	if (m_white)
	    end = normalizeSpace(in, start, end);

	return String.copyValueOf(in, start, end - start);
    }
}
