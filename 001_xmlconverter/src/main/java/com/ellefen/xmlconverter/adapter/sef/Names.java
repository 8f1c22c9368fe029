/*
 * Supplies the element and attribute names of the XML description the SEF adapter writes.
 */
package com.ellefen.xmlconverter.adapter.sef;

/**
 * XML names of the SEF description.
 */
class Names
{
	String ELEMENT = "element";
	String NAME = "name";
	String TYPE = "type";
	String TABLE = "table";
	String MINLENGTH = "minLength";
	String MAXLENGTH = "maxLength";
	String TITLE = "title";
	String ITEM = "item";
	String KEY = "key";
	String MESSAGE = "message";
	String USE_SEGMENT = "segment";
	String MANDATORY = "mandatory";
	String COUNT = "count";
	String GROUP = "group";
	String SEF = "sef";
	/**
	 * writeSegment uses this name for segment definitions, distinct from the "segment" value of
	 * USE_SEGMENT.
	 */
	String SEGMENT = "segmentDef";
	String USE_ELEMENT = "elementRef";
}
