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
     * @throws NumberFormatException when the scale is outside 0..28, the scales a 16-byte decimal
     *         can hold
     */
    public static String toString(BigDecimal value)
    {
        if (value.scale() < 0 || value.scale() > 28)
            throw new NumberFormatException("Decimal scale " + value.scale() + " is outside 0..28");
        return value.toPlainString();
    }
}
