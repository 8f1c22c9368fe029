/*
 * Reads eight chars as a 64-bit integer in the byte order m_endian selects and returns its decimal
 * text rescaled by m_scale; a field shorter than eight chars gives "". Signed input is read as the
 * long's own two's complement value. Unsigned input with the top bit set does not fit a long, so
 * it is shifted right one bit and printed, and the decimal string is then doubled back with the
 * dropped bit added.
 */
package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.utilities.StrBuilder;

public class FLong extends Field
{
    // +-----------------------------------------------------------------------
    // GENERAL
    // +-----------------------------------------------------------------------

    /** {@inheritDoc} */
    public String convert( char[] data, int start, int endrec )
    {
        //
        // NO VALUE
        //
        if ( endrec - start < 8 )
            return "";

        //
        // BYTES, MOST SIGNIFICANT FIRST
        //
        long b0, b1, b2, b3, b4, b5, b6, b7;
        // Both branches leave b0 as the most significant byte, so the assembly below serves either
        // order.
        if ( m_endian )
        {
            b0 = data[start] & 0xFF;
            b1 = data[start +1] & 0xFF;
            b2 = data[start +2] & 0xFF;
            b3 = data[start +3] & 0xFF;
            b4 = data[start +4] & 0xFF;
            b5 = data[start +5] & 0xFF;
            b6 = data[start +6] & 0xFF;
            b7 = data[start +7] & 0xFF;
        }
        //
        // LITTLE ENDIAN
        //
        else
        {
            b0 = data[start +7] & 0xFF;
            b1 = data[start +6] & 0xFF;
            b2 = data[start +5] & 0xFF;
            b3 = data[start +4] & 0xFF;
            b4 = data[start +3] & 0xFF;
            b5 = data[start +2] & 0xFF;
            b6 = data[start +1] & 0xFF;
            b7 = data[start] & 0xFF;
        }

        boolean two_s_complement = false;
        // Only unsigned values of 2^63 or more take the halving path; signed ones with b0 >= 128
        // become negative longs as intended.
        if ( !m_signed && b0 >= 128 )
        {
            two_s_complement = true;
        }
        long value;
        // Shifting every byte one place less yields the value divided by two, whose top bit is 0
        // and so stays positive; the low bit of b7 is lost here and restored as the carry.
        if (two_s_complement)
        {
            //
            // UNSIGNED VALUE TOO LARGE FOR A LONG: KEEP HALF OF IT
            //

            value= b0 << 55 |
                    b1 << 47 |
                    b2 << 39 |
                    b3 << 31 |
                    b4 << 23 |
                    b5 << 15 |
                    b6 << 7  |
                    b7 >> 1;
        }
        else
        {
            value= b0 << 56 |
                    b1 << 48 |
                    b2 << 40 |
                    b3 << 32 |
                    b4 << 24 |
                    b5 << 16 |
                    b6 << 8  |
                    b7;
        }

        String v = Long.toString(value);
        if (two_s_complement)
        {
            // double the halved value digit by digit in the decimal string
            StrBuilder sb = new StrBuilder("0");
            // The leading "0" gives room for the extra digit that doubling can produce.
            sb.append(v);
            // the dropped low bit is the initial carry
            int carry = (b7 % 2 == 1) ? 1 : 0;
            int pos = sb.length() - 1;
            int total = 0;

            // Trace for all bytes 0xFF (2^64 - 1): the halved value 9223372036854775807 doubles to
            // 18446744073709551614, and the initial carry of 1 gives 18446744073709551615.
            for (int i = pos; i >= 0; i--)
            {
              total = (sb.charAt(i) - '0') * 2;

              total += (carry > 0) ? 1 : 0;
              carry = (total > 9) ? 1 : 0;
              total = total % 10;
              sb.setCharAt(i, (char) ('0' + total));
            }
            v = sb.toString();

        }

        return rescaleNumber( v, m_scale );
    }

}   // end of FLong.java
