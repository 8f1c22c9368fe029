/*
 * Declares an empty public class with only a no-argument constructor.
 */
package com.ellefen.xmlconverter.adapter.simple;

public class Soup
{
    public Soup()
    {
    }
}
