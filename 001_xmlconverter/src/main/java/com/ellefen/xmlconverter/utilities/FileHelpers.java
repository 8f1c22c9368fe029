package com.ellefen.xmlconverter.utilities;

import java.io.IOException;
import java.io.InputStream;

/**
 * File and stream helpers.
 */
public class FileHelpers
{
    private FileHelpers() {}

    /**
     * Reads until len bytes are read or the stream ends.
     * @return the count read, 0..len; never -1
     */
    public static int fullRead(InputStream in, byte[] b, int off, int len) throws IOException
    {
        int total = 0;
        while (total < len)
        {
            int n = in.read(b, off + total, len - total);
            if (n < 0)
                break;
            total += n;
        }
        return total;
    }
}
