package com.ellefen.xmlconverter.adapter.platform;

import java.math.BigDecimal;

/**
 * Number formatting.
 */
public class Numbers
{
    private Numbers() {}

    /**
     * @return the plain text of the number, without exponent
     */
    public static String toString(BigDecimal value)
    {
        return value.toPlainString();
    }
}
