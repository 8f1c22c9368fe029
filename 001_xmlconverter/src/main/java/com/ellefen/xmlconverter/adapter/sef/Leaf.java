/*
 * Anything that has a name; Parent builds on it.
 */
package com.ellefen.xmlconverter.adapter.sef;

interface Leaf
{
	String getName();
}
