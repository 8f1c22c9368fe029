package com.ellefen.xmlconverter.adapter;

/**
 * Helpers shared by the adapters.
 */
public class AdapterHelpers
{
    private AdapterHelpers() {}

    /**
     * Reads an integer in the given radix, blanks tolerated; "" (or no digits) gives 0.
     */
    public static int toInteger(int radix, String text)
    {
        if (text == null)
            return 0;
        String t = text.trim();
        if (t.length() == 0)
            return 0;
        try
        {
            return Integer.parseInt(t, radix);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }
}
