package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.utilities.Translate;

import java.util.LinkedList;
import java.util.List;

// Range of codes
class Range
{
	// Generate a range of codes a to b
	static List range(String a, String b)
	throws SEFParserException
	{
		// Both bounds must be non-empty, equal in length and ordered with a <= b. Otherwise the
		// call fails.
		if (a!=null && b!=null && a.length()==b.length() && a.length()!=0 && a.compareTo(b) <= 0)
		{
			char[] next = a.toCharArray();
			String s = a;
			List values = new LinkedList();
			while (true)
			{
				values.add(s);
				if (s.equals(b))
				{
					break;
				}
				int carry=1;
				// Steps like an odometer from the right. A '9' rolls to '0' with a carry when b
				// has a digit in that place, and to 'A' without a carry otherwise. A 'Z' rolls to
				// '0' or 'A', following a's character, and always carries. For example, "A8" to
				// "B1" gives A8, A9, B0, B1, and "08" to "0B" gives 08, 09, 0A, 0B. Any other
				// character, or a step past b ("1A" to "20" goes 1Z, 2A), fails the call.
				for (int jPos = next.length-1; jPos >= 0 && carry != 0; )
				{
					carry = 0;
					char c = next[jPos];
					if (c >= '0' && c < '9')
					{
						c++;
					}
					else if (c >= 'A' && c < 'Z')
					{
						c++;
					}
					else if (c == '9')
					{
						if (b.charAt(jPos) >= '0' && b.charAt(jPos) <= '9')
						{
							c = '0';
							carry = 1;
						}
						else
						{
							c = 'A';
						}
					}
					else if (c == 'Z')
					{
						if (a.charAt(jPos) >= '0' && a.charAt(jPos) <= '9')
						{
							c = '0';
						}
						else
						{
							c = 'A';
						}
						carry = 1;
					}
					else
					{
						throw new SEFParserException(Translate.format("sef.range.codes", a, b));
					}
					next[jPos--] = c;
				}
				s=new String(next);
				if (s.compareTo(b) > 0)
				{
					throw new SEFParserException(Translate.format("sef.range.codes", a, b));
				}
			}
			return values;
		}
		throw new SEFParserException(Translate.format("sef.range.codes", a, b));
	}
}
