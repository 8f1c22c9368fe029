/*
 * A named node that accepts Child nodes and iterates over them.
 */
package com.ellefen.xmlconverter.adapter.sef;

import java.util.Iterator;

interface Parent extends Leaf
{
	void add(Child child);
	Iterator iterator();
}
