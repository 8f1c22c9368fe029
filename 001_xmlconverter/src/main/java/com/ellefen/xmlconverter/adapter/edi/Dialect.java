package com.ellefen.xmlconverter.adapter.edi;

import java.util.HashMap;

/**
 * EDI data types: the types written in guidelines (X12, EDIFACT and HL7 style) and the extender's
 * own type names they stand for.
 */
public class Dialect
{
    private Dialect() {}

    private static final HashMap<String, String> s_types = new HashMap<String, String>();

    static
    {
        String[][] types = {
            {"A", "alpha"}, {"AN", "string"}, {"AD", "string"}, {"FT", "string"}, {"GTS", "string"},
            {"PN", "string"}, {"ST", "string"}, {"TN", "string"}, {"TX", "string"},
            {"ID", "code"}, {"IS", "code"}, {"EAN", "code"},
            {"B", "binary"}, {"DT", "date"}, {"DTM", "dateTime"}, {"TM", "time"},
            {"N", "number"}, {"NM", "number"}, {"R", "decimal"}, {"SI", "integer"}};
        for (int i = 0; i < types.length; i++)
            s_types.put(types[i][0], types[i][1]);
        // N0..N9: numbers with that many implied decimal places
        for (int i = 0; i <= 9; i++)
            s_types.put("N" + i, "implied" + i);
    }

    /**
     * @return the internal type name of an external (upper-case) EDI type, or null if unknown
     */
    public static String translateExternalToExtenderType(String upperCaseType)
    {
        return s_types.get(upperCaseType);
    }
}
