package com.ellefen.xmlconverter.adapter.sef;

/**
 * Use of an element in a segment (.SEGS). Placeholder: filled in with the SEF adapter.
 */
class UseElement
{
}
