package com.ellefen.xmlconverter.adapter.sef;

/**
 * A node placed under a parent in a message: a segment use or a group.
 */
interface Child extends Leaf
{
	int getCount();
	char getRequire() throws SEFParserException;
	Parent getParent();
	int getOrdinal();
	int getPosition();
	int getTable();
	boolean getRequired() throws SEFParserException;
	boolean getNotUsed();
}
