package com.ellefen.xmlconverter.adapter.edi;

/**
 * EDI data types. Placeholder: filled in with the SEF adapter.
 */
public class Dialect
{
    private Dialect() {}

    /**
     * @return the internal type name of an external (upper-case) EDI type, or null if unknown
     */
    public static String translateExternalToExtenderType(String upperCaseType)
    {
        return null;
    }
}
