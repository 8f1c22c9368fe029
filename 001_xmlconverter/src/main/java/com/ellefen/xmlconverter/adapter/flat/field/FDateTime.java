/*
 * Converts a combined date and time field into the ISO date, a 'T' and the time text from
 * FTime.format, or an empty string on any failure. convert trims the field and passes the
 * configured separators to engine, and the static convert wraps single characters for it. engine
 * splits the text at a date-time separator, decodes and validates the date with FDate.decode and
 * FDate.format, skips blanks and decodes the rest with FTime.
 */
package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.utilities.StrBuilder;

public class FDateTime extends Field
{
    // +-----------------------------------------------------------------------
    // GENERAL
    // +-----------------------------------------------------------------------

    /** {@inheritDoc} */
    public String convert( char[] data, int start, int endrec )
    {
        //
        // TRIM
        //
        int end = endrec;
        end = trimDelim( data, start, end );
        end = trimPadding( data, start, end );


        return engine( data, start, end, m_dateOrder, m_dateSep, m_century,
            m_timeSep, m_dtSep );
    }


    public static String convert( String text, String order, char delim, int century,
            char timeDelim, char dateTimeDelim )
    {
        return engine(
            text.toCharArray(), 0, text.length(),
            order.toCharArray(), new char[] { delim }, century,
            new char[] { timeDelim }, new char[] { dateTimeDelim }
        );
    }





    // +-----------------------------------------------------------------------
    // ENGINE
    // +-----------------------------------------------------------------------

    private static String engine( char[] data,
                                  int i,
                                  int end,
                                  char[] dateOrder,
                                  char[] dateSep,
                                  int century,
                                  char[] timeSep, 
                                  char[] dtSep )
    {
        // Fields under ten chars are treated as having no value.
        if ( end - i < 10 )
            return "";

        int j;
        int datePos = -1;

        // When the date-time separator is the same single char as the date separator, it cannot
        // mark the split. datePos then stays -1, the date decode gets the whole field, and the
        // time is read from wherever decode left u.start.
        if ( dtSep.length != 1 ||
             dateSep.length != 1 ||
             dtSep[0] != dateSep[0] )
        {
            // Separators are tried in the given order, and the first one found anywhere in the
            // field wins at its first position.
            for ( j = 0; j < dtSep.length && datePos == -1; j++ )
                for ( int k = i; k < end && datePos == -1; k++ )
                    if ( dtSep[j] == data[k] )
                        datePos = k;
        }

        //
        // EXTRACT
        //
        Unit u = new Unit( i, datePos == -1 ? end : datePos );
        if ( !FDate.decode( data, dateOrder, dateSep, century, u ) )
            return "";

        //
        // MAKE ISO STRING
        //
        String isoDate = FDate.format( u.values[0], u.values[1], u.values[2] );
        if ( isoDate.length() == 0 )
            return "";

        //
        // DO TIME
        //
        if ( datePos != -1 )
            u.start = datePos + 1;

        // The time range always runs to the field end, whether its start came from the separator
        // or from where date decoding stopped.
        u.end = end;
        while ( u.start < u.end &&
              (data[u.start] == ' ' || data[u.start] == '\t') )
            u.start++;
        // A failed time decode empties the whole result even when the date was valid.
        if ( !FTime.decode(data, timeSep, false, u) )
            return "";

        //
        // MAKE TM STRING
        //
        String isoTime = FTime.format( u, true );
        if ( isoTime.length() == 0 )
            return "";

        //
        // DONE
        //
        StrBuilder ret = new StrBuilder(
            isoDate.length() + 1 + isoTime.length() + 2 );
        ret.append( isoDate );
        // The 'T' joins the two parts in ISO 8601 form, e.g. 2003-07-15 followed by 'T' and the
        // time.
        ret.append( 'T' );
        ret.append( isoTime );
        return ret.toString();
    }

}   // end of FDateTime.java
