package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.adapter.flat.Chars;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
   Convert a time field.
   Takes string input, returns string output.
*/
public class FTime extends Field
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
	// decode narrows this range while parsing and stores {hours, mins, secs, subdigs, subsec} in
	// its values.
	Unit unit = new Unit(start, end);

	if (decode(in, m_timeSep, true, unit) == false)
	    return "";

	return format(unit, false);
    }

    /**
       Decode a time value.
       @param in - an array of input characters
       @param sepList - a list of allowable time separators
       @param strict - strictly check that value is a valid time
       @param unit - the range in "in" to decode, values gets assigned
       @return true if successful, otherwise false
    */
    public static boolean decode
	(char[] in, char[] sepList, boolean strict, Unit unit)
    {
	int hours = 0, mins = 0, secs = 0, subsec = 0, subdigs = 0;

	Unit scrap = new Unit(unit.start, unit.end);
	int start = unit.start;

	/* Check for short-form values */

	if (unit.end - unit.start < 1)
	    return false;
	// Only the first character is checked: a leading N gives 12:00:00 and M gives 00:00:00,
	// whatever follows.
	if (in[unit.start] == 'N' || in[unit.start] == 'n')
	    {unit.values = new int[] {12, 0, 0, 0, 0}; return true;}
	if (in[unit.start] == 'M' || in[unit.start] == 'm')
	    {unit.values = new int[] {0, 0, 0, 0, 0}; return true;}

	/* Find any separator character */

	boolean ascii = false;
	char sep = 0;

	// The first character from sepList becomes the separator. A colon is used only when none of
	// them appears.
	for (int i = unit.start; i < unit.end && sep == 0; ++i)
	    if (Chars.isCharIn(sepList, in[i]))
		sep = in[i];
	    else if (in[i] == ':')
		ascii = true;
	if (sep == 0 && ascii == true)
	    sep = ':';

	/* Pull out hours, minutes, and seconds */

	if (sep == 0 && unit.end - unit.start >= 4)
	{
	    // Without a separator the digits are positional, HHMM or HHMMSS, so "093015" gives 9, 30
	    // and 15.
	    scrap.start = unit.start;
	    hours = pullDigits(in, scrap, 2);

	    scrap.start = unit.start + 2;
	    mins = pullDigits(in, scrap, 2);

	    if (unit.end - unit.start >= 6)
	    {
		scrap.start = unit.start + 4;
		secs = pullDigits(in, scrap, 2);
	    }

	    unit.start = scrap.start;
	}
	else if (sep > 0 && unit.end - unit.start >= 5)
	{
	    // Each pullDigits call stops at, and consumes, the first non-digit, so "9:05:30" gives 9,
	    // 5 and 30.
	    scrap.start = unit.start;
	    int len = unit.end - unit.start;
	    hours = pullDigits(in, scrap, len);
	    mins = pullDigits(in, scrap, len);
	    secs = pullDigits(in, scrap, len);

	    unit.start = scrap.start;
	}
	else
	    return false;

	/* Look for fractional seconds */

	if (unit.start > start && unit.start < unit.end &&
	    (in[unit.start - 1] == '.' || in[unit.start - 1] == ','))
	{
	    // Fractional digits are read only when the character just consumed was '.' or ','. subdigs
	    // keeps leading zeros, so ".05" gives subsec 5 with subdigs 2.
	    while (unit.start < unit.end &&
		   in[unit.start] >= '0' && in[unit.start] <= '9')
	    {
		subsec = subsec * 10 + in[unit.start++] - '0';
		++subdigs;
	    }
	}

	/* Look for meridiem */

	boolean amFlag = false;
	boolean pmFlag = false;
	boolean mer = false;

	// The scan covers the whole value, as the meridiem may follow the minutes directly
	// ("1:05PM", "0105PM"). Only the first A or P counts, and only if an M follows it.
	for (int i = start; i < unit.end; ++i)
	    switch (normalizeChar(in[i]))
	    {
	    case 'A' :
		if (amFlag == false && pmFlag == false && mer == false)
		    amFlag = true;
		break;

	    case 'M' :
		if (amFlag == true || pmFlag == true)
		    if (mer == false)
			mer = true;
		break;

	    case 'P' :
		if (amFlag == false && pmFlag == false && mer == false)
		    pmFlag = true;
		break;
	    }

	/* An A or P without a following M is not a meridiem */

	if (mer == false)
	    amFlag = pmFlag = false;

	/* Check for out-of-bound values */

	if (strict == true)
	{
	    // In strict mode, 24:00:00 is the one accepted value with hour 24.
	    if (hours > 24 || mins > 59 || secs > 59)
		return false;
	    if (hours == 24 && (mins != 0 || secs != 0))
		return false;
	}

	/* Adjust values for errant sec/min output */

	if (secs > 59)
	{
	    // Out-of-range seconds and minutes carry upward, so 0:90:75 becomes 1:31:15.
	    int tsec = secs;

	    secs %= 60;
	    mins  += (tsec - secs) / 60;
	}

	if (mins > 59)
	{
	    int tmin = mins;

	    mins  %= 60;
	    hours += (tmin - mins) / 60;
	}

	/* Adjust hours for meridiem and to keep it in range */

	int h = hours % 24;

	// hours % 24 maps 24 to 0. A 12 with AM becomes 0, and a 1 with PM becomes 13.
	if (h == 12 && amFlag == true)
	    h -= 12;
	if (h < 12 && pmFlag == true)
	    h += 12;

	/* Return values */

	unit.values = new int[] {h, mins, secs, subdigs, subsec};
	return true;
    }

    /**
       Construct a formatted time value.
       @param unit - the current parsed value 
       @param asTime - include colon separators between the parts
       @return the formated time as a string
    */
    static String format(Unit unit, boolean asTime)
    {
	return format(unit.values[0], unit.values[1], unit.values[2], 
		      unit.values[3], unit.values[4], asTime);
    }

    /**
       Construct a formatted time value.
       @param hours - number of hours
       @param mins - number of minutes
       @param secs - number of seconds
       @param subdigs - number of subsecond digits
       @param subsec - value of subsec
       @param asTime - include colon separators between the parts
       @return the formated time as a string
    */
    static String format(int hours, int mins, int secs, 
			 int subdigs, int subsec, boolean asTime)
    {
	/* Create and justify subsecond value */

	StrBuilder ss = new StrBuilder(subdigs);

	// A zero subsec writes no fraction even when subdigs is set. Otherwise leading zeros pad it to
	// subdigs digits.
	if (subsec != 0)
	{
	    ss.append(subsec);
	    while (ss.length() < subdigs)
		ss.insert(0, '0');
	}

	/* Create the time */

	StrBuilder result = new StrBuilder(asTime ? 
					   6 /* HHMMSS */ +
					   2 /* :  :  */ +
					   subdigs : 
					   6 /* HHMMSS */ +
					   subdigs);

	// The tens digit assumes hours from 0 to 29, which decode ensures by reducing modulo 24.
	result.append(hours < 10 ? '0' : hours < 20 ? '1' : '2');
	result.append((char) (hours % 10 + '0'));

	int min0   = mins % 10;
	int min1   = (mins - min0) / 10;
	int sec0   = secs % 10;
	int sec1   = (secs - sec0) / 10;

	// asTime gives HH:MM:SS; otherwise the output is HHMMSS. Any fraction follows a '.' either
	// way.
	if (asTime)
	    result.append(':');
	result.append((char) (min1 + '0'));
	result.append((char)  (min0 + '0'));
	if (asTime)
	    result.append(':');
	result.append((char) (sec1 + '0'));
	result.append((char) (sec0 + '0'));

	if (ss.length() > 0)
	{
	    result.append('.');
	    result.append(ss);
	}

	/* Return the string */

	return result.toString();
    }

    /**
       Pull a number of digits of the given length from the input.
       @param in - the input
       @param unit - the range in "in" to decode, final position stored
       @param digs - number of digits to pull
       @return the appropriate value
    */
    private static int pullDigits(char[] in, Unit unit, int digs)
    {
	int val = 0;

	// Reads at most digs characters. A non-digit ends the value but is still consumed, which steps
	// past separators. Returns 0 when no digits are found.
	while (unit.start < unit.end && digs-- > 0)
	{
	    char c = in[unit.start++];

	    if (c < '0' || c > '9')
		break;

	    val = val * 10 + c - '0';
	}

	return val;
    }
}
