/*
 * Holds one StAX event as a type code, an optional name, and one value slot that stores text, a
 * Throwable or an attribute Map, depending on which setter was used. The low 16 bits of m_type
 * give the event type, and testForWhitespace adds a flag above them. Namespace declarations are
 * kept as alternating prefix and URI entries with a separate pair count, and both the index and
 * lookup getters read them. toString renders the event as short XML-like text with escaped
 * characters.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.stream.XMLStreamConstants;

/**
 * Holds a non-recursive XML event.
 */
public class StAXEvent {
    // the low 16 bits of m_type hold the event type, the high bits the whitespace flag
    private String m_name;
    /**
     * At -1 every bit is set, so type() reports 0xffff and space() reports 0xffff0000 until a type
     * is given.
     */
    private int m_type = -1; //no event before set
    /**
     * All three getter families cast this one slot, so reading it as a different kind than was
     * stored throws ClassCastException.
     */
    private Object m_value;
    private Vector m_namespaces;
    /**
     * Counts pairs, so the vector always holds twice this many elements.
     */
    private int m_namespaceCount;

    /**
     * Constructor. <BR> Note: This event is used internally by a special writer
     * to create a special XMLStreamReader.
     * @param type the event type
     */
    public StAXEvent(int type) {
        // Stored unmasked, so any bits above 0xffff in type show up in space().
        m_type = type;
    }

    /**
     * Constructor. <BR> Note: This event is used internally by a special writer
     * to create a special XMLStreamReader.
     * @param type the event type
     * @param name may be null
     */
    public StAXEvent(int type, String name) {
        m_type = type;
        m_name = name;
    }

    public String name() {
        return m_name;
    }

    public int type() {
        return (m_type & 0xffff);
    }

    /**
     * Returns 0 until testForWhitespace runs. After that it returns 0x010000 when isAllWhitespace is
     * true for the value, else 0x020000.
     */
    public int space() {
        return (m_type & ~0xffff);
    }

    public void testForWhitespace() {
        boolean ws = XWriter2XMLStreamReader.isAllWhitespace(value());

        // Keeps the event type and replaces any earlier flag; a CHARACTERS event (4) with
        // all-whitespace text becomes 0x010004.
        m_type = ((m_type & 0xffff) | (ws ? 0x010000 : 0x020000));
    }

    public String value() {
        return (String) m_value;
    }

    public void value(String value) {
        m_value = value;
    }

    public Throwable exception() {
        return (Throwable) m_value;
    }

    public void exception(Throwable value) {
        m_value = value;
    }

    public Map attrs() {
        return (Map) m_value;
    }

    public void attrs(Map value) {
        m_value = value;
    }

    public void addNamespace(String prefix, String namespaceURI) {
        if (m_namespaces == null) {
            // Created on first add, so before that lookups return null and the count stays 0.
            m_namespaces = new Vector(2);//1 prefix-uri couplet
        }
        m_namespaces.add(prefix);
        m_namespaces.add(namespaceURI);
        m_namespaceCount++;
    }

    public String getPrefix(String namespaceURI) {
        if (m_namespaces != null) {
            for (int i = 0; i < m_namespaces.size(); i += 2) {
                // Scans URIs at odd positions; the first declared pair with a matching URI wins.
                if (((String) m_namespaces.elementAt(i + 1)).equals(namespaceURI)) {
                    return (String) m_namespaces.elementAt(i);
                }
            }
        }
        return null;
    }

    public String getNamespaceURI(String prefix) {
        if (m_namespaces != null) {
            for (int i = 0; i < m_namespaces.size(); i += 2) {
                // Scans prefixes at even positions; the first declared pair with a matching prefix
                // wins.
                if (((String) m_namespaces.elementAt(i)).equals(prefix)) {
                    return (String) m_namespaces.elementAt(i + 1);
                }
            }
        }
        return null;
    }

    public int getNamespaceCount() {
        return m_namespaceCount;
    }

    public String getNamespacePrefix(int index) {
        if (index < 0 || index >= m_namespaceCount) {
            throw new IndexOutOfBoundsException(Translate.format("io.stax!20", 
                                               Integer.toString(index),
                                               Integer.toString(m_namespaceCount)));


        }
        // Pair n starts at element 2n: pair 1 has its prefix at 2 and its URI at 3.
        return (String) m_namespaces.elementAt(index + index);
    }

    public String getNamespaceURI(int index) {
        if (index < 0 || index >= m_namespaceCount) {
            throw new IndexOutOfBoundsException(Translate.format("io.stax!20", 
                                               Integer.toString(index),
                                               Integer.toString(m_namespaceCount)));
        }
        return (String) m_namespaces.elementAt(index + index + 1);
    }

    public String toString() {
        StrBuilder sb = new StrBuilder(XWriter2XMLStreamReader.getStringFromConstant(m_type));
        // Switches on the event type alone, so a whitespace flag does not hide the event.
        switch (type()) {
        case XMLStreamConstants.START_ELEMENT:
            sb.append(" <");
            sb.append(m_name);
            // Keys and values are cast to String, so the map must hold only strings.
            Map attrs = (Map) m_value;
            if (attrs!=null) {
            	Iterator i = attrs.keySet().iterator();
            	while (i.hasNext()) {
            		String s = (String) i.next();
            		String v = (String) attrs.get(s);
            		sb.append(' ');
            		sb.append(s);
            		sb.append("=\"");
            		// Attribute values double any quote mark, so the surrounding quotes stay
            		// unambiguous.
            		sb.append(toString(v, true));
            		sb.append('\"');
            	}
            }
            sb.append('>');
            break;

        case XMLStreamConstants.END_ELEMENT:
            sb.append(" </");
            sb.append(m_name);
            sb.append(">");
            break;

        case XMLStreamConstants.PROCESSING_INSTRUCTION:
            sb.append(" <?");
            sb.append(m_name);
            sb.append(' ');
            // Processing instruction data and comments keep quotes as they are.
            sb.append(toString((String) m_value, false));
            sb.append("?>");
            break;

        case XMLStreamConstants.CHARACTERS:
            sb.append(" \"");
            sb.append(toString((String) m_value, true));
            sb.append('\"');
            break;

        case XMLStreamConstants.COMMENT:
            sb.append("<!--");
            sb.append(toString((String) m_value, false));
            sb.append("-->");
            break;

        default:
            break;
        }
        return sb.toString();
    }

    private String toString(String s, boolean escapedQuotes) {
        // Allows 10% growth for escapes: a 20-character string starts with room for 22. s must be
        // non-null.
        StrBuilder sb = new StrBuilder((int) (s.length() * 1.1));
        for (int i = 0; i < s.length(); ++i) {
            char ch = s.charAt(i);
            switch (ch) {
            case 0x5c:
                sb.append("\\\\"); // backslash
                break;
            case '\"':
                if (escapedQuotes) {
                    sb.append("\"\""); // doubled quote
                } else {
                    sb.append('\"');
                }
                break;

            case '\t':
                sb.append("\\t"); // tab
                break;
            case '\n':
                sb.append("\\n"); // newline
                break;
            case '\r':
                sb.append("\\r"); // carriage return
                break;

                case 0x7f:
                case 0x81:
                case 0x8d:
                case 0x8f:
                case 0x90:
                case 0x9d:
                case 0xa0:
                    sb.append("\\u00");
                    sb.append(Integer.toHexString(ch));
                    break;//other grumpy characters.  Java will treat them as legal, even in UTF-8.
            default:
                if ((ch >= ' ') && (ch <= 0xFF)) {
                    sb.append(ch);
                } else {
                    sb.append("\\u");
                    // Adding 0x10000 always gives five hex digits, and dropping the leading 1
                    // leaves four zero-padded digits: 0x0B gives 1000b, then 000b.
                    sb.append(Integer.toHexString(0x10000 + ch).substring(1));
                }
            }
        }
        return sb.toString();
    }
}
