/*
 * Encodes len bytes of data, starting at off, as standard Base64 characters by copying that slice
 * and handing it to java.util.Base64.
 */
package com.ellefen.xmlconverter.adapter.platform;

/**
 * Standard Base64 encoding.
 */
public class Base64
{
    private Base64() {}

    public static char[] toBase64(byte[] data, int off, int len)
    {
        byte[] part = new byte[len];
        System.arraycopy(data, off, part, 0, len);
        return java.util.Base64.getEncoder().encodeToString(part).toCharArray();
    }
}
