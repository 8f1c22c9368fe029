package com.ellefen.xmlconverter.utilities;

import java.util.LinkedHashMap;

/**
 * Named items, kept in the order they were put.
 */
public class Bag extends LinkedHashMap<String, Object>
{
    public Bag()
    {
    }
}
