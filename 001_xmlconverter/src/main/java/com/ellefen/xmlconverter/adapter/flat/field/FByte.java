package com.ellefen.xmlconverter.adapter.flat.field;

// BYTE does NOT trim fixed delimiter or padding -- just gets all bytes!
public class FByte extends Field {

	public String convert(char[] buf, int start, int end) {
		String val = "";
		if (end-start < 1)
			return val;
		// Only the first byte is used. When signed, 200 becomes -56.
		int iByte = buf[start] & 0xff;
		if (m_signed && iByte > 127)
			iByte -= 256;
		val += iByte;
		return rescaleNumber(val, m_scale);
	}
}
