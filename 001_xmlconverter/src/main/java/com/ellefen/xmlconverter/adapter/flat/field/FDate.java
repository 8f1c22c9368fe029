/*
 * Turns a date field from a flat record into an ISO yyyy-mm-dd string, or an empty string when it
 * cannot be read. The instance convert trims the field unless it is exactly three chars long, then
 * passes it to engine with the field's configured order, separators and century. The static
 * convert does the same for a String with a single separator. engine reads a three-char field as
 * one raw value per order letter and hands any other length to decode, which picks a delimiter,
 * pulls numbers or month names out in order-letter sequence and applies the century or day-of-year
 * rule; format then validates the result and builds the string. The month-name table is filled
 * once in the static block and read by findMonth.
 */
package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.adapter.flat.Chars;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.util.HashMap;

public class FDate extends Field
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
        // A three-char field is the packed form whose chars are raw values, so trimming is skipped
        // there to keep those values from being stripped as delimiters or padding.
        if ( end - start != 3 )
        {
            end = trimDelim( data, start, end );
            end = trimPadding( data, start, end );
        }

        return engine( data, start, end, m_dateOrder, m_dateSep, m_century );
    }



    static String convert( String text, String order, char delim, int century )
    {
        // The single delimiter is wrapped in an array because engine and decode accept a set of
        // separators.
        char[] delims = new char[] { delim };
        return engine(
            text.toCharArray(), 0, text.length(),
            order.toCharArray(), delims, century );
    }



    // +-----------------------------------------------------------------------
    // ENGINE
    // +-----------------------------------------------------------------------

    private static String engine( char[] data,
                                  int i,
                                  int end,
                                  char[] dateOrder,
                                  char[] dateSep,
                                  int century )
    {
        int y = 0;                  // 4 digit year, eg 2003
        int m = 0;                  // month, 1-12
        int d = 0;                  // day, 1-31
        // Three chars means one char per order letter holding the number itself, e.g. order "YMD"
        // with char values 3, 7 and 15 gives year 3, month 7 and day 15 before the century step.
        if ( end - i == 3 )         // YMD
        {
            char jYY = 0;
            int  jDDD = 0;
            for ( int j = 0; j < dateOrder.length; j++ )
            {
                switch ( dateOrder[j] )
                {
                    case 'M' :
                        m = data[i];
                        break;
                    case 'D' :
                        d = data[i];
                        break;
                    case 'Y' :
                        jYY = data[i];
                        break;
                    case 'J' :
                        // The day of year is two bytes, low byte first, e.g. 0x2D then 0x01 gives
                        // 45 + 256 = 301; 'Y' must come earlier in the order for jYY to be set
                        // when getMDfromJ runs its leap-year test.
                        jDDD = (data[i] & 0xFF) + 256 * (data[i+1] & 0xFF);
                        int[] md = getMDfromJ( jYY, jDDD );
                        m = md[1];
                        d = md[2];
                        break;
                }
                ++i;
            }
            //
            // 2-digit year: values below the last two digits of the
            //               century fall into the following century
            //
            int scentury = century % 100;
            // With century 1950, scentury is 50, so year 49 becomes 49 + 1900 + 100 = 2049 while
            // year 50 becomes 50 + 1900 = 1950.
            if ( jYY < scentury )
                y = jYY + (century - scentury + 100);
            else
                y = jYY + (century - scentury);
        }
        else                        // Y/M/D or Y/DDD
        {
            // decode advances e.start as it reads and leaves {year, month, day} in e.values.
            Unit e = new Unit( i, end );
            // Any decode failure makes the whole field convert to an empty string.
            if ( !decode( data, dateOrder, dateSep, century, e ) )
                return "";
            y = e.values[0];
            m = e.values[1];
            d = e.values[2];
        }

        //
        // MAKE ISO STRING
        //
        return format( y, m, d );
    }



    // +-----------------------------------------------------------------------
    // UTILITIES
    // +-----------------------------------------------------------------------

    static String format( Unit dt )
    {
        // Reads values in the year, month, day order that decode and getMDfromJ store them in.
        int   y = dt.values[0];
        int   m = dt.values[1];
        int   d = dt.values[2];
        return format( y, m, d );
    }



    /**
     * Returns "" for any impossible date rather than throwing, and callers test the result by
     * length. Digits are written right to left into a fixed template, so only the last four year
     * digits are kept, e.g. 3 July of year 987 gives 0987-07-03.
     */
    static String format( int y, int m, int d )
    {
        //
        // VALIDATE
        //
        if ( m < 1 || m > 12 || y == 0 || d < 1 || d > 31 )
            return "";
        if ( d == 31 && (m == 4 || m == 6 || m == 9 || m == 11) )
            return "";
        // February 29 passes only in Gregorian leap years: 2004 and 2000 pass, 2003 and 1900 give
        // "".
        if ( m == 2 && d >= 29 )
        {
            if ( d > 29 )
                return "";
            if ( y % 4 != 0 )
                return "";
            if ( y % 100 == 0 && y % 400 != 0 )
                return "";
        }

        //
        // MAKE STRING
        //
        StrBuilder val = new StrBuilder("0000-00-00");
        // (d - d%10)/10 is the tens digit, so d = 31 puts '3' at index 8 and '1' at index 9.
        val.setCharAt( 9, (char) ((d%10) + '0') );
        val.setCharAt( 8, (char) (((d-d%10)/10) + '0') );
        val.setCharAt( 6, (char) ((m%10) + '0') );
        val.setCharAt( 5, (char) (((m-m%10)/10) + '0') );
        for ( int j = 0; j <= 3; j++ )
        {
            val.setCharAt( 3-j, (char) ((y%10) + '0') );
            y = (y - y%10) / 10;
        }
        return val.toString();
    }


    /**
     * Parses e.start to e.end by the order letters Y (year), C (two-digit century), M (month
     * number or name), D (day, with an optional ordinal suffix) and J (day of year). It returns
     * false when a part that must start with a digit does not, or when a month name is unknown.
     * Parts missing at the end of the text stay 0, which format then rejects.
     */
    static boolean decode( char[] data,
                           char[] dateOrder,
                           char[] dateSep,
                           int century,
                           Unit e )
    {
        int y = 0;                  // 4 digit year, eg 2003
        int m = 0;                  // month, 1-12
        int d = 0;                  // day, 1-31
        // -1 marks "not read", so the century and day-of-year steps below run only when C or J
        // actually matched.
        int jYY = -1;
        int jDDD = -1;

        int j;
        int spaces = 0;
        int slashes = 0;
        int dashes = 0;
        int dots = 0;
        int semis = 0;

        //
        // AUTO-DELIMITER
        //
        int datelen = e.end - e.start;
        // Without J a date has three numbers and so needs two delimiters; year plus day of year
        // needs only one.
        int mintoks = 2;
        if ( Chars.isCharIn( dateOrder, 'J' ) )
            mintoks = 1;
        char dateDelim = 0;
        // A char from the configured separator set always counts, and the last one seen becomes
        // the delimiter; other common separators are only counted for the fallback below.
        for ( j = e.start; j < e.end; ++j )
        {
            if ( Chars.isCharIn(dateSep, data[j]) )
            {
                ++semis;
                dateDelim = data[j];
            }
            else if ( data[j] == ' ' )
                ++spaces;
            else if ( data[j] == '/' )
                ++slashes;
            else if ( data[j] == '-' )
                ++dashes;
            else if ( data[j] == '.' )
                ++dots;
        }
        // The fallback prefers slash, then dash, dot and space, e.g. "2003-07-15" with separator
        // ';' has no separator hits and two dashes, so '-' is used. A delimiter of 0 makes the
        // numeric readers switch to fixed widths.
        if ( semis < mintoks  )         // specified delimiters do not meet minimum
        {
            if ( slashes >= mintoks )
                dateDelim = '/';
            else if ( dashes >= mintoks )
                dateDelim = '-';
            else if ( dots >= mintoks )
                dateDelim = '.';
            else if ( spaces >= mintoks )
                dateDelim = ' ';
            else
                dateDelim = 0;
        }

        //
        // EXTRACT
        //
        for ( j = 0; j < dateOrder.length; j++ )
        {
            //
            // TRIM NON-DATA
            //
            while (e.start < e.end)
            {
                // Before each part, listed punctuation and the chosen delimiter are skipped, so
                // commas, quotes or tabs between parts are ignored.
                if ((" -,.'/\"\t").indexOf(data[e.start]) != -1)
                {
                    e.start++;
                    continue;
                }
                else if (data[e.start] == dateDelim)
                {
                    e.start++;
                    continue;
                }
                break;
            }
            // The text ran out before all order letters were used, and the remaining parts stay 0.
            if ( e.start == e.end )
                break;

            //
            // GET VALUE
            //
            int k, l;
            switch ( dateOrder[j] )
            {
                case 'Y' :
                    if ( data[e.start] < '0' || data[e.start] > '9' )
                        return false;
                    // With a delimiter the year takes up to five digits. Without one it has a
                    // fixed width: two digits when the field is under seven chars (e.g. "030715")
                    // and four otherwise (e.g. "20030715").
                    k = (dateDelim != 0) ? 5 : ((datelen < 7) ? 2 : 4);
                    l = 0;
                    while ( --k >= 0 && e.start < e.end &&
                            data[e.start] >= '0' && data[e.start] <= '9' )
                    {
                        y = y * 10 + (data[e.start++] - '0');
                        l++;
                    }
                    // More than two digits means the year is already complete, so clearing century
                    // makes the century step below skip it.
                    if ( l > 2 )
                        century = 0;
                    break;
                case 'C' :
                    if ( data[e.start] < '0' || data[e.start] > '9' )
                        return false;
                    // C reads two digits that are later multiplied by 100 and added to the year,
                    // e.g. C "20" with Y "03" gives 2003.
                    k = 2;
                    jYY = 0;
                    while ( --k >= 0 && e.start < e.end &&
                            data[e.start] >= '0' && data[e.start] <= '9' )
                        jYY = jYY * 10 + (data[e.start++] - '0');
                    break;
                case 'M' :
                    // A letter starts a month name, scanned on a separate Unit so e.start moves
                    // only past the letters findMonth accepted. Any other non-digit leaves m at 0
                    // and consumes nothing.
                    if ( data[e.start] < '0' || data[e.start] > '9' )
                    {
                        if ( (data[e.start] >= 'A' && data[e.start] <= 'Z')
                            || (data[e.start] >= 'a' && data[e.start] <= 'z') )
                        {
                            Unit n = new Unit( e.start, e.end );
                            m = findMonth( data, n );
                            e.start = n.start;
                            if ( m == 0 )
                                return false;
                        }
                        break;
                    }
                    // The month takes the same widths as the day: up to five digits with a
                    // delimiter, two without.
                    k = (dateDelim != 0) ? 5 : 2;
                    while ( --k >= 0 && e.start < e.end &&
                            data[e.start] >= '0' && data[e.start] <= '9' )
                        m = m * 10 + (data[e.start++] - '0');
                    break;
                case 'D' :
                    if ( data[e.start] < '0' || data[e.start] > '9' )
                        return false;
                    k = (dateDelim != 0) ? 5 : 2;
                    while ( --k >= 0 && e.start < e.end &&
                            data[e.start] >= '0' && data[e.start] <= '9' )
                        d = d * 10 + (data[e.start++] - '0');

                    // SKIP SUFFIXES
                    if ((e.end - e.start) > 1)
                    {
                        char c0 = normalizeChar(data[e.start]);
                        char c1 = normalizeChar(data[e.start + 1]);
                        if (
                            (c0 == 'S' && c1 == 'T') ||
                            ((c0 == 'N' || c0 == 'R') && c1 == 'D') ||
                            (c0 == 'T' && c1 == 'H')
                        )
                        {
                            e.start += 2;
                        }
                    }
                    break;
                case 'J' :
                    if ( data[e.start] < '0' || data[e.start] > '9' )
                        return false;
                    // J reads up to three digits, which are converted to month and day after the
                    // year is final.
                    k = 3;
                    jDDD = 0;
                    while ( --k >= 0 && e.start < e.end &&
                            data[e.start] >= '0' && data[e.start] <= '9' )
                        jDDD = jDDD * 10 + (data[e.start++] - '0');
                    break;
            }
        }

        //
        // DO CENTURY AND J-DAY CALC
        //
        if ( jYY != -1 )
            y += jYY * 100;
        else if ( century > 0 && y < 100 )
        {
            // This is the same rule as the three-char path, applied only when a century is set and
            // the year is under 100, e.g. century 1980 turns 75 into 2075 and 85 into 1985.
            int scentury = century % 100;
            if ( y < scentury )
                y += century - scentury + 100;
            else
                y += century - scentury;
        }

        // A day of year replaces any month and day read, and it is converted with the final
        // four-digit year.
        if ( jDDD > 0 )
            e.values = getMDfromJ( y, jDDD );
        else
            e.values = new int[] { y, m, d };
        return true;
    }



    /**
     * Subtracts each month's length in turn while the day exceeds it. Day 60 in 2004 takes 31 off
     * for January and leaves February 29. In 2003 the February step also applies, giving March 1.
     * Returns {year, month, day}.
     */
    private static int[] getMDfromJ( int y, int jDDD )
    {
        int m = 1;
        int d = jDDD;
        int[] maxDays = { 31, 28, 31, 30, 31, 30 };
        // Gregorian leap rule: 2004 and 2000 get 29 days in February, and 1900 is reset to 28
        // below.
        if ( y % 4 == 0 )
        {
            maxDays[1] = 29;
        }
        if ( (y % 100 == 0) && (y % 400 != 0) )
            maxDays[1] = 28;
        if ( d > 31 )
        {
            m++;
            d = d - 31;
        }
        if ( m == 2 && d > maxDays[1] )
        {
            m++;
            d = d - maxDays[1];
        }
        if ( m == 3 && d > 31 )
        {
            m++;
            d = d - 31;
        }
        if ( m == 4 && d > 30 )
        {
            m++;
            d = d - 30;
        }
        if ( m == 5 && d > 31 )
        {
            m++;
            d = d - 31;
        }
        if ( m == 6 && d > 30 )
        {
            m++;
            d = d - 30;
        }
        if ( m == 7 && d > 31 )
        {
            m++;
            d = d - 31;
        }
        if ( m == 8 && d > 31 )
        {
            m++;
            d = d - 31;
        }
        if ( m == 9 && d > 30 )
        {
            m++;
            d = d - 30;
        }
        if ( m == 10 && d > 31 )
        {
            m++;
            d = d - 31;
        }
        if ( m == 11 && d > 30 )
        {
            m++;
            d = d - 30;
        }
        return new int[] { y, m, d };
    }



    /**
     * Collects the run of letters at e.start as normalized by normalizeChar and stops at the first
     * char outside A to Z. It advances e.start past them so decode continues after the name. The
     * whole run must equal a stored name, otherwise 0 is returned.
     */
    private static int findMonth( char[] data, Unit e )
    {
        StrBuilder month = new StrBuilder(e.end - e.start + 1);
        while ( e.start < e.end )
        {
            char c = normalizeChar( data[e.start] );
            if ( c < 'A' || c > 'Z' )
                break;
            month.append( c );
            ++e.start;
        }

        Integer p = (Integer) m_months.get( month.toString() );
        return p == null ? 0 : p.intValue();
    }



    /**
     * Maps each normalized month name to its month number and is filled by the static block before
     * any lookup.
     */
    private static HashMap m_months = new HashMap();


    /**
     * Holds one Integer per month 1 to 12, so all names of a month share a single value object.
     */
    private static Integer[] m_pos = new Integer[12];

    /**
     * m_pos is filled first because addMonth indexes it with pos - 1.
     */
    static
    {
        for ( int j = 0; j < 12; j++ )
        {
            m_pos[j] = new Integer(j + 1);
        }

        addMonth( "January", 1 );
        addMonth( "Januar",  1 );
        addMonth( "Enero", 1 );
        addMonth( "Janvier", 1 );
        addMonth( "Gennaio", 1 );
        addMonth( "Janeiro", 1 );
        addMonth( "February", 2 );
        addMonth( "Februar",  2 );
        addMonth( "Febrero", 2 );
        addMonth( "F\u00E9vrier", 2 );
        addMonth( "Febbraio", 2 );
        addMonth( "Fevereiro", 2 );
        addMonth( "March", 3 );
        addMonth( "M\u00E4rz",  3 );
        addMonth( "Marcha", 3 );
        addMonth( "Mars", 3 );
        addMonth( "Marzo", 3 );
        addMonth( "Mar\u00E7o", 3 );
        addMonth( "April", 4 );
        addMonth( "Abril", 4 );
        addMonth( "Avril", 4 );
        addMonth( "Aprile", 4 );
        addMonth( "May", 5 );
        addMonth( "Mai", 5 );
        addMonth( "Mayo", 5 );
        addMonth( "Maggio", 5 );
        addMonth( "Maio", 5 );
        addMonth( "June", 6 );
        addMonth( "Juni",  6 );
        addMonth( "Junio", 6 );
        addMonth( "Juin", 6 );
        addMonth( "Giugno", 6 );
        addMonth( "Junho", 6 );
        addMonth( "July", 7 );
        addMonth( "Juli", 7 );
        addMonth( "Julio", 7 );
        addMonth( "Juillet", 7 );
        addMonth( "Luglio", 7 );
        addMonth( "Julho", 7 );
        addMonth( "August", 8 );
        addMonth( "Agosto", 8 );
        addMonth( "Ao\u00FBt", 8 );
        addMonth( "September", 9 );
        addMonth( "Septiembre", 9 );
        addMonth( "Septembre", 9 );
        addMonth( "Settembre", 9 );
        addMonth( "Setembro", 9 );
        addMonth( "October", 10 );
        addMonth( "Oktober", 10);
        addMonth( "Octubre", 10 );
        addMonth( "Octobre", 10 );
        addMonth( "Ottobre", 10 );
        addMonth( "Outubro", 10 );
        addMonth( "November", 11 );
        addMonth( "Noviembre", 11 );
        addMonth( "Novembre", 11 );
        addMonth( "Novembro", 11 );
        addMonth( "December", 12 );
        addMonth( "Dezember", 12 );
        addMonth( "Diciembre", 12 );
        addMonth( "D\u00E9cembre", 12 );
        addMonth( "Dicembre", 12 );
        addMonth( "Dezembro",  12 );

        // Because findMonth matches the whole letter run, three-letter abbreviations need keys of
        // their own next to the full names.
        addMonth( "Jan", 1 );
        addMonth( "Ene", 1 );
        addMonth( "Gen", 1 );
        addMonth( "Feb", 2 );
        addMonth( "Fev", 2 );
        addMonth( "Mar", 3 );
        addMonth( "Apr", 4 );
        addMonth( "Abr", 4 );
        addMonth( "Avr", 4 );
        addMonth( "Mag", 5 );
        addMonth( "Jun", 6 );
        addMonth( "Gui", 6 );
        addMonth( "Jul", 7 );
        addMonth( "Jui", 7 );
        addMonth( "Lug", 7 );
        addMonth( "Aug", 8 );
        addMonth( "Ago", 8 );
        addMonth( "Aou", 8 );
        addMonth( "Sep", 9 );
        addMonth( "Set", 9 );
        addMonth( "Oct", 10 );
        addMonth( "Okt", 10 );
        addMonth( "Out", 10 );
        addMonth( "Nov", 11 );
        addMonth( "Dec", 12 );
        addMonth( "Dez", 12 );
        addMonth( "Dic", 12 );

    }



    /**
     * Keys go through the same normalizeChar that findMonth applies to input, so stored names and
     * scanned words compare in the same form.
     */
    private static void addMonth( String name, int pos )
    {
        StrBuilder n = new StrBuilder( name.length() );
        for ( int j = 0; j < name.length(); j++ )
            n.append( normalizeChar( name.charAt(j) ) );
        m_months.put( n.toString(), m_pos[pos-1] );
    }

}   // end of FDate.java
