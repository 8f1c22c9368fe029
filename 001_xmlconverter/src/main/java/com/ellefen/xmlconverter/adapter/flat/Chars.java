package com.ellefen.xmlconverter.adapter.flat;

/**
 * Character set tests.
 */
public class Chars
{
    private Chars() {}

    /**
     * @return true when c is one of the characters of set
     */
    public static boolean isCharIn(char[] set, char c)
    {
        if (set == null)
            return false;
        for (int i = 0; i < set.length; i++)
            if (set[i] == c)
                return true;
        return false;
    }
}
