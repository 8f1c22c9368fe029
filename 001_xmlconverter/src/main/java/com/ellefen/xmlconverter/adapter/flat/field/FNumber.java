package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
   Convert a number field.
   Takes string input, returns string output.
*/
public class FNumber extends Field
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
	end = trimDelim(in, start, end);
	end = trimPadding(in, start, end);
	int scale = m_scale;
	int base = m_base;

	/* No value */

	if (start == end || m_base < 2 || m_base > 36)
	    return "";

	/* Check for special cases */

	boolean negFlag = false;

	// Only one prefix or suffix form is honoured per value. With m_clang, a 0x prefix switches
	// base 10 to 16, so "0x1F" gives 31.
	if (m_clang && base == 10 && end - start > 2 &&
	    in[start] == '0' && (in[start + 1] == 'x' || 
				 in[start + 1] == 'X'))
	{
	    base = 16;
	    start += 2;
	}
	else if (in[start] == '-')
	{
	    negFlag = true;
	    ++start;
	}
	else if (in[start] == '+')
	    ++start;
	else if (in[end - 1] == '-')
	{
	    negFlag = true;
	    --end;
	}
	else if (in[end - 1] == '+')
	    --end;
	else if (m_money && end - start > 2 && 
		 in[start] == '(' && in[end - 1] == ')')
	{
	    negFlag = true;
	    ++start;
	    --end;
	}
	else if (m_money && base == 10 && end - start > 2 &&
		 (in[end - 2] == 'C' || in[end - 2] == 'c') &&
		 (in[end - 1] == 'R' || in[end - 1] == 'r'))
	{
	    negFlag = true;
	    --end;
	}
	else if (m_money && base == 10 && end - start > 2 &&
		 (in[end - 2] == 'D' || in[end - 2] == 'd') &&
		 (in[end - 1] == 'B' || in[end - 1] == 'b' || 
		  in[end - 1] == 'R' || in[end - 1] == 'r'))
	    --end;

	// A trailing percent or per-mille sign lowers the scale by 2 or 3. The sign itself is later
	// skipped as a non-digit.
	if (end - start > 1 && in[end - 1] == '%')
	    scale -= 2;
	else if (end - start > 1 && in[end - 1] == '\u2030')
	    scale -= 3;

	/* Convert the input */

	StrBuilder result = new StrBuilder();
	boolean decFlag = false;

	// Digits accumulate as a decimal string, so values of any length convert without overflow. For
	// example, "FF" in base 16 builds "15", then "255".
	for (int i = start; i < end; ++i)
	{
	    int num;

	    if (in[i] >= '0' && in[i] <= '9')
		num = in[i] - '0';
	    else if (in[i] >= 'a' && in[i] <= 'z')
		num = in[i] - 'a' + 10;
	    else if (in[i] >= 'A' && in[i] <= 'Z')
		num = in[i] - 'A' + 10;
	    else if (isThousands(in[i]))
		continue; // skip
	    else if (base == 10 && isDecimal(in[i]))
	    {
		decFlag = true;
		continue;
	    }
	    else
		continue; // skip

	    if (num >= base)
		continue; // skip

	    if (decFlag)
		--scale;

	    int carry = num;

	    for (int j = result.length() - 1; j >= 0; --j)
	    {
		carry += base * (result.charAt(j) - '0');
		result.setCharAt(j, (char) ('0' + carry % 10));
		carry = (carry - carry % 10) / 10;
	    }

	    // Leading zeros add no digits, so an all-zero value reaches rescaleNumber as an empty
	    // string, or "-" when negative.
	    while (carry != 0)
	    {
		result.insert(0, (char) ('0' + carry % 10));
		carry = (carry - carry % 10) / 10;
	    }
	}

	if (negFlag == true)
	    result.insert(0, '-');

	return rescaleNumber(result.toString(), scale);
    }
}
