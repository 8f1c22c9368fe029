package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.utilities.StrBuilder;

// Binary Coded Decimal field
public class FBCD extends Field {
	// unsigned binary coded decimal
	private static int NBCD[] = { 0,1,2,3,4,5,6,7,8,9,-1,-1,-1,-1,-1,-1 };
	// excess 3
	private static int Excess_3[] = { -1,-1,-1,0,1,2,3,4,5,6,7,8,9,-1,-1,-1 };
	// BCD 2421
	private static int BCD2421[] = { 0,1,2,3,4,-1,-1,-1,-1,-1,-1,5,6,7,8,9 };
	// BCD 84-2-1
	private static int BCD84_2_1[] = { 0,-1,-1,-1,4,3,2,1,8,7,6,5,-1,-1,-1,9 };
	// BCD 1401
	private static int BCD1401[] = { -1,1,2,3,4,5,6,7,8,9,0,-1,-1,-1,-1,-1 };
	// BCD 4221
	private static int BCD4221[] = { 0,1,2,3,-1,-1,-1,5,4,-1,-1,-1,6,7,8,9 };

	public String convert(char[] buf, int start, int end) {
		return engine(buf, start, end, m_arch, m_packed, m_scale);
	}

	public static String convert(String s, String arch, boolean packed, int scale) {
		return engine(s.toCharArray(), 0, s.length(), arch, packed, scale);
	}

	private static String engine(char buf[], int start, int end, String arch, boolean packed, int scale) {
		// Empty input returns an empty string before any table lookup or rescaling.
		if (end - start < 1) {
			return new String();
		}
		int size = end - start;

		boolean signed = false;
		// Arch names not matched below fall back to unsigned NBCD.
		int tab[] = NBCD;
		if (arch.equals("NBCD Signed")) {
			tab = NBCD;
			signed = true;
		} else if (arch.equals("Excess-3")) {
			tab = Excess_3;
		} else if (arch.equals("BCD 4221")) {
			tab = BCD4221;
		} else if (arch.equals("BCD 2421")) {
			tab = BCD2421;
		} else if (arch.equals("BCD 84-2-1")) {
			tab = BCD84_2_1;
		} else if (arch.equals("IBM 1401 Signed")) {
			tab = BCD1401;
			signed = true;
		} else if (arch.equals("IBM 1401 Unsigned")) {
			tab = BCD1401;
		}

		StrBuilder sb = new StrBuilder(size);

		boolean neg = false;
		if (signed) {
			if (packed) {
				int b = tab[(buf[start + size -1] >> 4) & 0xf];
				if (b != -1)
					sb.append((char) (b + '0'));
			}
			// The sign sits in the low nibble of the last byte; 11 or 13 marks a negative value.
			int b = buf[start + size - 1] & 0xf;
			if (b == 11 || b == 13)
				neg = true;
		}

		// Walks bytes from last to first and inserts at the front, so digits come out in source
		// order. For a packed byte the high nibble lands ahead of the low one, e.g. 0x12 gives
		// "12".
		// When signed, the last byte was read above: its low nibble is the sign and, packed, its
		// high nibble the last digit.
		for (int i=size; i>0; ) {
			--i;
			if (!signed || i < size - 1) {
				// Nibbles that map to -1 in the table are dropped silently rather than rejected.
				int b = tab[buf[start + i] & 0xf];
				if (b != -1)
					sb.insert(0, (char) (b + '0'));
			}
			if (packed && (!signed || i < size - 1)) {
				int b = tab[(buf[start + i] >> 4) & 0xf];
				if (b != -1)
					sb.insert(0, (char) (b + '0'));
			}
		}

		// Strips leading zeros but keeps one digit: "007" becomes "7", "000" becomes "0".
		while (sb.length() > 1 && sb.charAt(0) == '0')
			sb.deleteCharAt(0);
		// A zero result never gets a minus sign.
		if (neg && (sb.charAt(0) != '0' || sb.length() > 1))
			sb.insert(0, '-');

		return rescaleNumber(sb.toString(), scale);
	}
}
