/*
 * Parses one element definition of the form name=type[*table],minimum,maximum and later writes it
 * as an XML element with its code list. The constructor splits the text on the first '=', the
 * first comma after it and the last comma. It maps the type through Dialect and throws if any of
 * these parts is missing or the type is unknown. generate writes the name, type, table, lengths
 * and a title found in textelms, then one item for each collapsed code with its text.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.Translate;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class Element
{
	private String m_name;
	private int m_minimum;
	private int m_maximum;
	private String m_type;
	private String m_table;
	
	Element(String definition)
	throws SEFParserException
	{
		int mark = definition.indexOf('=');
		if (mark != -1)
		{
			int comma = definition.indexOf(',', mark);
			if (comma != -1)
			{
				int lastComma = definition.lastIndexOf(',');
				// Requires a second comma after the first one. For example "CODE=AN*T1,1,35" gives
				// name CODE, type AN, table T1, minimum 1 and maximum 35.
				if (lastComma != comma)
				{
					m_name=definition.substring(0, mark).trim();
					String type=definition.substring(mark+1, comma).trim();
					testType:
					{
						// check for type*table
						int sub = type.indexOf('*');
						// A '*' at index 0 is not treated as a separator, so "*X" stays whole as
						// the type. A trailing '*' is stripped and leaves m_table null.
						if (sub > 0)
						{
							if (type.length() > sub+1)
							{
								m_table=type.substring(sub+1); 
							}
							type = type.substring(0, sub);
						}
						// translate external type to extender type
						type = type.toUpperCase();
						m_type = Dialect.translateExternalToExtenderType(type);
						// A null result means the uppercased type has no mapping, so the labelled
						// block is left only on success.
						if (m_type !=null)
							break testType;
						throw new SEFParserException(Translate.format("sef.elem.type", type, "A,AD,AN,B,DT,DTM,EAN,FT,GTS,ID,IS,N,N0-9,NM,PN,SI,R,ST,TM,TN,TX"));
					}
					m_minimum=AdapterHelpers.toInteger(10, definition.substring(comma+1, lastComma)); 
					m_maximum=AdapterHelpers.toInteger(10, definition.substring(lastComma+1));
					// A maximum of 0 is stored as -1, which means no upper bound; generate then
					// omits MAXLENGTH.
					if (m_maximum == 0)
						m_maximum = -1;
					return;
				}
			}
		}
		throw new SEFParserException(Translate.format("sef.unknown",definition));
	}
	
	String getName() 
	{
		return m_name;
	}

	int getMinimum() 
	{
		return m_minimum;
	}
	
	int getMaximum() 
	{
		return m_maximum;
	}
	
	void generate(XWriter writer, Names names, Codeset codeset, Map textelms)
	throws Exception
	{
		writer.startElement(names.ELEMENT);
		writer.attribute(names.NAME, m_name);
		writer.attribute(names.TYPE, m_type);
		if (m_table != null)
		{
			writer.attribute(names.TABLE, m_table);
		}
		writer.attribute(names.MINLENGTH, Integer.toString(m_minimum, 10));
		if (m_maximum != -1)
		{
			writer.attribute(names.MAXLENGTH, Integer.toString(m_maximum, 10));
		}
		// Text entries are keyed by path strings; "///name/" holds the element's own title.
		TextElms text = (TextElms) textelms.get("///"+m_name+"/"); // Global element text
		if ((text != null) && (text.getTitle() != null))
		{
			writer.attribute(names.TITLE, text.getTitle());
		}
		// A null or empty codeset writes no ITEM children. Items follow the key iteration order of
		// the collapsed map.
		if ((codeset != null) && (codeset.isEmpty() == false))
		{
			Map collapsed = codeset.collapse();
			Set codes = collapsed.keySet();
			for (Iterator icodes=codes.iterator(); icodes.hasNext();)
			{
				String value = (String) icodes.next();
				// The code's text is looked up under "@0|1=value". If neither key is present, the
				// item is written with a key and no text.
				Text valuetext = (Text) textelms.get("///"+m_name+"/@0|1="+value);
				if (valuetext == null)
				{
					valuetext = (Text) textelms.get("///"+m_name+"/@1|1="+value); // Use default code text if no @0|1
				}
				writer.startElement(names.ITEM);
				writer.attribute(names.KEY, value);
				if (valuetext != null)
				{
					writer.characters(valuetext.getDefinition());
				}
				writer.endElement();
			}
		}
		writer.endElement();
	}
}
