package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SEF adapter: an EDI standard exchange format file (a guideline) to its XML description.
 * <p>
 * A .SEF file is made of sections, each opened by a line that starts with '.':
 * <ul>
 * <li>.VER n: the format version; from 1.5 on, .SETS may hold '@' ordinals and '+'/'-' position
 * offsets.</li>
 * <li>.INI: one line "name,,version,agency,standard,title". With the agency X or T (X12 style)
 * a segment or element is optional by default, else conditional.</li>
 * <li>.STD: the delimiters of the documents, not part of the description.</li>
 * <li>.SETS: one message a line, "id=body" (see Message).</li>
 * <li>.SEGS: one segment a line, "id=[element,requirement,count]...".</li>
 * <li>.ELMS: one element a line, "id=type[*table],min,max" (see Element).</li>
 * <li>.CODES: "element=code,code,first~last...", first~last being a range of codes (see Range).</li>
 * <li>.TEXT: "path=text": "///element/=title" titles an element, "///element/@0|1=code=text"
 * (or "@1|1", the default) describes one of its codes.</li>
 * </ul>
 * Other sections are skipped. The description is a &lt;sef name title&gt; element holding the
 * messages, the segments (&lt;segmentDef name&gt; with &lt;elementRef name mandatory count&gt;)
 * and the elements with their codes.
 */
public class SEF extends AdapterBase
{
	public SEF()
	{
	}

	public String getUrlName()
	{
		return "SEF";
	}

	public String getDescription()
	{
		return "EDI Standard Exchange Format";
	}

	public String getExtensions()
	{
		return "sef";
	}

	protected void initToXml(XWriter xw)
	{
		m_xw = xw;
		m_items = null;
		m_done = false;
	}

	/**
	 * The first step reads and checks the whole file and opens the root element, each later step
	 * writes one message, segment or element, and the last one closes the root.
	 */
	public boolean next() throws Exception
	{
		if (m_items == null)
		{
			read(getSourceAsCharacterStream());
			m_xw.startElement(m_names.SEF);
			if (m_ini.length > 0)
				m_xw.attribute(m_names.NAME, m_ini[0].trim());
			if (m_ini.length > 5)
				m_xw.attribute(m_names.TITLE, m_ini[5].trim());
			return true;
		}
		if (m_items.hasNext())
		{
			Object item = m_items.next();
			if (item instanceof Message)
			{
				((Message) item).generate(m_xw, m_names);
			}
			else if (item instanceof Element)
			{
				Element element = (Element) item;
				element.generate(m_xw, m_names, (Codeset) m_codes.get(element.getName()), m_text);
			}
			else
			{
				Map.Entry segment = (Map.Entry) item;
				writeSegment((String) segment.getKey(), (Mask) segment.getValue());
			}
			return true;
		}
		if (m_done)
			return false;
		m_xw.endElement();
		m_done = true;
		return true;
	}

	/**
	 * Parses the sections into the items to write: messages, then segments, then elements.
	 */
	private void read(BufferedReader in) throws Exception
	{
		String section = "";
		boolean ordinals = false;
		ArrayList sets = new ArrayList(); // parsed once .INI has given the style
		LinkedHashMap segments = new LinkedHashMap();
		ArrayList elements = new ArrayList();
		String line;
		while ((line = in.readLine()) != null)
		{
			if (line.trim().length() == 0)
				continue;
			if (line.charAt(0) == '.')
			{
				int space = line.indexOf(' ');
				section = space == -1 ? line.trim() : line.substring(0, space);
				if (section.equals(".VER"))
					ordinals = line.substring(space + 1).trim().compareTo("1.5") >= 0;
				continue;
			}
			if (section.equals(".INI"))
				m_ini = line.split(",", 6);
			else if (section.equals(".SETS"))
				sets.add(line);
			else if (section.equals(".SEGS"))
				segments.put(line.substring(0, mark(line)).trim(), parseSegment(line));
			else if (section.equals(".ELMS"))
				elements.add(new Element(line));
			else if (section.equals(".CODES"))
				parseCodes(line);
			else if (section.equals(".TEXT"))
				parseText(line);
		}
		ArrayList items = new ArrayList();
		for (int i = 0; i < sets.size(); i++)
		{
			String set = (String) sets.get(i);
			// SEFMessage refuses a '}' with no group open, which Message takes on trust.
			new SEFMessage(set, getEndOfLine(), ordinals);
			items.add(new Message(set, getStyle(), ordinals));
		}
		items.addAll(segments.entrySet());
		items.addAll(elements);
		m_items = items.iterator();
	}

	/**
	 * The agency of the .INI line: X or T for X12 style.
	 */
	private String getStyle()
	{
		return m_ini.length > 3 ? m_ini[3].trim() : "";
	}

	private static int mark(String line) throws SEFParserException
	{
		int mark = line.indexOf('=');
		if (mark == -1)
			throw new SEFParserException(Translate.format("sef.unknown", line));
		return mark;
	}

	/**
	 * "id=[element,requirement,count]...": a bracket names an element or composite after an
	 * optional mark (. ! $ - &amp;) and before an optional "@ordinal", "*" or ";" suffix. The
	 * requirement defaults to the style's, the count to 1; "&gt;1" is unbounded (0). Anything
	 * outside brackets (offsets, syntax notes) is skipped.
	 */
	private Mask parseSegment(String line) throws SEFParserException
	{
		Mask mask = new Mask();
		char required = getStyle().equals("X") || getStyle().equals("T") ? 'O' : 'C';
		int pos = mark(line);
		while ((pos = line.indexOf('[', pos)) != -1)
		{
			int end = line.indexOf(']', pos);
			if (end == -1)
				throw new SEFParserException(Translate.format("sef.missingChar", "]", Integer.toString(pos), line));
			String[] fields = line.substring(pos + 1, end).split(",", -1);
			String name = fields[0].trim();
			if (name.length() > 0 && ".!$-&".indexOf(name.charAt(0)) != -1)
				name = name.substring(1);
			for (int i = 0; i < name.length(); i++)
			{
				if ("@*;".indexOf(name.charAt(i)) != -1)
				{
					name = name.substring(0, i);
					break;
				}
			}
			char require = fields.length > 1 && fields[1].trim().length() > 0 ? fields[1].trim().charAt(0) : required;
			int count = 1;
			if (fields.length > 2)
			{
				count = fields[2].trim().equals(">1") ? 0 : Math.max(1, AdapterHelpers.toInteger(10, fields[2]));
			}
			mask.addElement(new UseElement(name, require, count));
			pos = end;
		}
		return mask;
	}

	/**
	 * "element=code,first~last,...", added to the element's code set.
	 */
	private void parseCodes(String line) throws SEFParserException
	{
		int mark = mark(line);
		String name = line.substring(0, mark).trim();
		Codeset codes = (Codeset) m_codes.get(name);
		if (codes == null)
		{
			codes = new Codeset();
			m_codes.put(name, codes);
		}
		String[] values = line.substring(mark + 1).split(",");
		for (int i = 0; i < values.length; i++)
		{
			String value = values[i].trim();
			int tilde = value.indexOf('~');
			if (tilde != -1)
				codes.add(Range.range(value.substring(0, tilde), value.substring(tilde + 1)));
			else if (value.length() > 0)
				codes.add(value);
		}
	}

	/**
	 * "path=text" titles what the path names; a path with '@' names a code, given after it as
	 * "code=text", and is kept as "path=code".
	 */
	private void parseText(String line) throws SEFParserException
	{
		int mark = mark(line);
		String path = line.substring(0, mark);
		String text = line.substring(mark + 1);
		if (path.indexOf('@') == -1)
		{
			m_text.put(path, new TextElms(text));
			return;
		}
		int code = mark(text);
		m_text.put(path + "=" + text.substring(0, code), new Text(text.substring(code + 1)));
	}

	private void writeSegment(String name, Mask mask) throws Exception
	{
		m_xw.startElement(m_names.SEGMENT);
		m_xw.attribute(m_names.NAME, name);
		for (Iterator i = mask.iterator(); i.hasNext();)
		{
			UseElement use = (UseElement) i.next();
			m_xw.startElement(m_names.USE_ELEMENT);
			m_xw.attribute(m_names.NAME, use.getName());
			m_xw.attribute(m_names.MANDATORY, use.getRequire() == 'M' ? "true" : "false");
			m_xw.attribute(m_names.COUNT, use.getCount() == 0 ? "*" : Integer.toString(use.getCount()));
			m_xw.endElement();
		}
		m_xw.endElement();
	}

	/**
	 * Maps a name from a .SETS line to its item name; group keys stay unchanged.
	 */
	static String convertMaskNameToPdsName(String name)
	{
		return name;
	}

	private XWriter m_xw;
	private Names m_names = new Names();
	private String[] m_ini = new String[0];
	private HashMap m_codes = new HashMap();
	private HashMap m_text = new HashMap();
	private Iterator m_items;
	private boolean m_done;
}
