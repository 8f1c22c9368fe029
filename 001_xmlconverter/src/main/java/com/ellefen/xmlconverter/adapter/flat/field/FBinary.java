/*
 * Renders a byte range, using the low 8 bits of each char, as text in the mode held by a char: 'b'
 * base64, 'h' two uppercase hex digits per byte, 'o' three octal digits per byte, and 'p' or any
 * other value printable characters. convert and convertAttribute both return the string built by
 * the static engine. convertElement instead streams to an XWriter and, in the default mode, turns
 * each control byte into a "binary" processing instruction rather than dropping it.
 */
package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.adapter.platform.Base64;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public class FBinary extends Field {

	public String convert(char[] buf, int start, int end) {
		return engine(buf, start, end, m_binary);
	}

	public static String convert(String s, char binary) {
		return engine(s.toCharArray(), 0, s.length(), binary);
	}

	public String convertAttribute(char[] buf, int start, int end) {
		return engine(buf, start, end, m_binary);
	}

	public void convertElement(XWriter writer, char[] buf, int start, int end) throws Exception {
		StrBuilder sb = new StrBuilder(end - start);
		char c;
		int i;

		switch (m_binary) {
		case 'b':
			byte bytes[] = new byte[end-start];
			for (i=start; i<end; i++) {
				bytes[i-start] = (byte) (buf[i] & 0xff);
			}
			char base64[] = Base64.toBase64(bytes, 0, bytes.length);
			writer.characters(base64, 0, base64.length);
			break;
		case 'h':
			for (i=start; i<end; i++) {
				// Since + binds tighter than &, this is (buf[i] + 256) & 0xff, which keeps only
				// the low byte; a char 0x1A3 becomes 0xA3 and is written "A3".
				c = (char) (buf[i] + 256 & 0xff);
				sb.append("0123456789ABCDEF".charAt((c & 0xf0) >> 4));
				sb.append("0123456789ABCDEF".charAt(c & 0x0f));
			}
			break;
		case 'o':
			for (i=start; i<end; i++) {
				c = (char) (buf[i] + 256 & 0xff);
				// Splits the byte into its top 2 bits and two 3-bit groups, so 0xFF gives "377"
				// and 0x08 gives "010".
				sb.append((char) ('0' + ((c & 0xc0) >> 6)));
				sb.append((char) ('0' + ((c & 0x38) >> 3)));
				sb.append((char) ('0' + (c & 0x07)));
			}
			break;
		case 'p':
		default:
			for (i=start; i<end; i++) {
				c = (char) (buf[i] + 256 & 0xff);
				if (c >= 0x20 || c == 0x09 || c == 0x0a || c == 0x0d)
					sb.append(c);
				else {
					// Pending text is flushed before the instruction so the output keeps the input
					// order.
					if (sb.length() > 0) {
						writer.characters(sb.toString());
						sb.delete(0, sb.length());
					}
					writer.processingInstruction("binary", Character.toString(c));
				}
			}
			break;
		}
		if (sb.length() > 0)
			writer.characters(sb.toString());
	}

	private static String engine(char[] buf, int start, int end, char binary) {
		int i, size;
		int ssize = end - start;
		switch (binary) {
			case 'b':
				// base64 returns before the builder is used
				size = -4;
				break;
			case 'h':
				size = ssize * 2;
				break;
			case 'o':
				size = ssize * 3;
				break;
			case 'p': // fall through
			default:
				size = ssize * 4;
				break;
		}
		// Capacity is the expected output length plus four, e.g. 3 bytes in hex give 10.
		StrBuilder sb = new StrBuilder(size+4);
		int c;
		switch (binary) {
		case 'b':
			byte bytes[] = new byte[end-start];
			for (i=start; i<end; i++) {
				bytes[i-start] = (byte) (buf[i] & 0xff);
			}
			char base64[] = Base64.toBase64(bytes, 0, bytes.length);
			return String.copyValueOf(base64);
		case 'h':
			for (i=start; i<end; i++) {
				c = (buf[i] + 256 & 0xff);
				sb.append("0123456789ABCDEF".charAt((c & 0xf0) >> 4));
				sb.append("0123456789ABCDEF".charAt(c & 0x0f));
			}
			break;
		case 'o':
			for (i=start; i<end; i++) {
				c = (buf[i] + 256 & 0xff);
				sb.append((char) ('0' + ((c & 0xc0) >> 6)));
				sb.append((char) ('0' + ((c & 0x38) >> 3)));
				sb.append((char) ('0' + (c & 0x07)));
			}
			break;
		case 'p':
		default:
			// Unlike convertElement, control bytes other than tab, LF and CR are dropped here with
			// no trace.
			for (i=start; i<end; i++) {
				c = (buf[i] + 256 & 0xff);
				if (c >= 0x20 || c == 0x09 || c == 0x0a || c == 0x0d)
					sb.append((char) c);
			}
			break;
		}
		return sb.toString();
	}
}
