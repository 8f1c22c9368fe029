package com.ellefen.xmlconverter.adapter.flat.field;

/**
 * A decoded part of a date or time field: its place in the field and its values, {y, m, d} or
 * {h, min, s, subDigits, subSec}.
 */
public class Unit
{
    int start;
    int end;
    int[] values;

    Unit(int start, int end)
    {
        this.start = start;
        this.end = end;
    }
}
