/*
 * Maps a field to one of three configured strings for true, false or unknown, after trimming
 * delimiter and padding. Checks run in order: empty or containing ';' is unknown; raw bytes all
 * 0x00 are false and all 0xFF true; a lone 0x01, or 0x01 at either end with zero bytes elsewhere,
 * is true; then the lowercased text is looked up in m_boolMap, where a value starting with 'y'
 * means true; last, a digit scan decides.
 */
package com.ellefen.xmlconverter.adapter.flat.field;

// Boolean field
public class FBoolean extends Field {

	public String convert(char[] buf, int start, int end) {
		end = trimDelim(buf, start, end);
		end = trimPadding(buf, start, end);

		// All empty
		if (end-start < 1)
			return m_boolUnknown;
		
		int i;
		// check for semicolon
		for (i=start; i<end; i++) {
			if (buf[i] == ';')
				return m_boolUnknown;
		}
		
		boolean bNonZero = false;
		boolean bInvalid = false;
		boolean bSignedNum = false;
		// A single '-' is accepted only at the first or last position, so "-5" and "5-" count as
		// numbers while "5-5" is invalid.
		for (i=start; i<end; i++) {
			if (buf[i] == '0')
				continue;
			if (buf[i] >= '1' && buf[i] <= '9') {
				bNonZero = true;
				continue;
			}
			if (i == start || i == end-1) {
				if (buf[i] == '-' && !bSignedNum) {
					bSignedNum = true;
					continue;
				}
			}
			bInvalid = true;
		}
		
		// Check for all zero bytes or all 0xff bytes
		if ( ( (buf[start]==(char)(0)) || (buf[start]==(char)(255)) ) && 
			 allOneValue(buf, start, end) )
		{
			if (buf[start]==(char)(0))
				return m_boolFalse;
			else
				return m_boolTrue;
		}
	
		if (buf[start]==(char)(1) && end-start == 1)
			return m_boolTrue;
			
		if (buf[start]==(char)(1) && end-start > 1 && buf[start+1]==(char)(0) && allOneValue(buf, start+1, end))
			return m_boolTrue;
		
		if (buf[end-1]==(char)(1) && end-start > 1 && buf[start]==(char)(0) && allOneValue(buf, start, end-1))
			return m_boolTrue;

		String sub = new String(buf, start, end-start).toLowerCase();
		String result = (String) m_boolMap.get(sub);
		if (result != null) {
			return (result.charAt(0) == 'y' ? m_boolTrue : m_boolFalse);
		}

		// For example, "1x" is unknown even though it holds a nonzero digit.
		if (bInvalid)
			return m_boolUnknown;
		
		return (bNonZero ? m_boolTrue : m_boolFalse);	
	}

	/**
	 * True when every char equals the first; a one-char range is true, an empty one false.
	 */
	public static boolean allOneValue(char[]cbuf, int start, int end)
	{
		if (end-start < 2)
			return start == end-1;
		for (int i=start+1; i<end; i++)
		{
			if (cbuf[i] != cbuf[start])
				return false;
		}
		return true;
	}
}
