/*
 * Reads four chars as a 32-bit integer, big- or little-endian as m_endian selects and signed when
 * m_signed is set, and returns its decimal text rescaled by m_scale; a field shorter than four
 * chars gives "".
 */
package com.ellefen.xmlconverter.adapter.flat.field;

public class FInteger extends Field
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
        if ( endrec - start < 4 )
            return "";

        //
        // BIG ENDIAN
        //
        long value;
        // 2 * (2^31 - 1) + 2 is 2^32, the count of all 32-bit values.
        long max_value = 2L * Integer.MAX_VALUE + 2;
        if ( m_endian )
        {
            value = (long) (data[start] & 0xFF) << 24 |
                     (long) (data[start + 1] & 0xFF) << 16 |
                     (long) (data[start + 2] & 0xFF) << 8 |
                     (long) (data[start + 3] & 0xFF);
        }
        //
        // LITTLE ENDIAN
        //
        else
        {
            value = (long) (data[start + 3] & 0xFF) << 24 |
                     (long) (data[start + 2] & 0xFF) << 16 |
                     (long) (data[start + 1] & 0xFF) << 8 |
                     (long) (data[start] & 0xFF);
        }

        // Signed values at or above 2^31 wrap to negative by subtracting 2^32, e.g. 0xFFFFFFFE =
        // 4294967294 becomes -2.
        if ( m_signed && value >= max_value/2 )
        {
            value -= max_value;
        }

        return rescaleNumber( Long.toString( value ), m_scale );
    }

}   // end of FInteger.java
