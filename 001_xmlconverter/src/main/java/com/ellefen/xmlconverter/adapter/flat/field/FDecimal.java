/*
 * Decodes a 16-byte packed decimal into decimal text. Chars 0 to 11 hold a 96-bit unsigned
 * magnitude, stored low word first with each word little-endian; char 14 is the scale and the top
 * bit of char 15 is the sign. Both convert methods delegate to engine, which builds the magnitude
 * with BigDecimal, applies sign and scale, and formats it through Numbers.toString, rethrowing any
 * error as InvalidFormatException.
 */
package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.adapter.platform.Numbers;
import com.ellefen.xmlconverter.exception.InvalidFormatException;

import java.math.BigDecimal;

public class FDecimal extends Field
{
    // consts for dealing w. unsigned long
    private final static BigDecimal TWO_TO_THE_32ND = new BigDecimal("4294967296");
    /**
     * 2^64 is held as an exact BigDecimal because the high word's weight does not fit in a long.
     */
    private final static BigDecimal TWO_TO_THE_64TH = new BigDecimal("18446744073709551616");

    // +-----------------------------------------------------------------------
    // GENERAL
    // +-----------------------------------------------------------------------

    /** {@inheritDoc} */
    public String convert( char[] data, int start, int endrec )
        throws InvalidFormatException
    {
        return engine( data, start, endrec );
    }



    public static String convert( char[] data, int endrec )
        throws InvalidFormatException
    {
        return engine( data, 0, endrec );
    }



    // +-----------------------------------------------------------------------
    // ENGINE
    // +-----------------------------------------------------------------------

    private static String engine( char[] data, int i, int end )
        throws InvalidFormatException
    {
        //
        // NO VALUE
        //
        if ( end - i < 16 )
            return "";

        //
        // DECODE
        //
        BigDecimal b1,b2,b3;
        // Each word is assembled in a long so that a top byte of 255 shifted by 24 stays positive
        // instead of flipping an int's sign.
        long word;

        word  =  (long) unsigned( data[i+11] )<<24;
        word += (unsigned( data[i+10] )<<16);
        word += (unsigned( data[i+9] )<<8);
        word += unsigned( data[i+8] );
        b1 = BigDecimal.valueOf( word );

        word  =  (long) unsigned( data[i+7] )<<24;
        word += (unsigned( data[i+6] )<<16);
        word += (unsigned( data[i+5] )<<8);
        word += unsigned( data[i+4] );
        b2 = BigDecimal.valueOf( word );

        word  =  (long) unsigned( data[i+3] )<<24;
        word += (unsigned( data[i+2] )<<16);
        word += (unsigned( data[i+1] )<<8);
        word += unsigned( data[i] );
        b3 = BigDecimal.valueOf( word );

        BigDecimal big;
        // The magnitude is b1 times 2^64 plus b2 times 2^32 plus b3, e.g. b1 = 0, b2 = 1, b3 = 5
        // gives 4294967301.
        big = b1.multiply( TWO_TO_THE_64TH );
        big = big.add( b2.multiply( TWO_TO_THE_32ND ) );
        big = big.add( b3 );

        // Only bit 7 of char 15 is read as the sign; chars 12 and 13 and the rest of char 15 are
        // not used.
        if ( (unsigned( data[i+15] ) & 0x80) != 0 )
            big = big.negate();

        // The scale counts decimal places, e.g. magnitude 12345 with scale 2 gives 123.45.
        int scale = unsigned( data[i+14] );
        if ( scale != 0 )
            big = big.movePointLeft( scale );

        try
        {
            return Numbers.toString( big );
        }
        catch ( Exception e )
        {
            throw new InvalidFormatException( e.getMessage(), e );
        }
    }
    
    
    /**
     * Keeps the low eight bits of the char, so a char holding a byte reads as 0 to 255.
     */
    private static int unsigned(char c) {
    	return (c + 256) & 255;
    }

}   // end of FDecimal.java
