/*
 * Builds XQuery text from a namespace-aware XML Schema by walking its declarations recursively.
 * The constructor indexes top-level element declarations and named types so that ref and type
 * attributes can be resolved. toXQuery writes one FLWOR per top-level element, and element
 * recurses into child declarations, all appending to one shared buffer. complexContent and collect
 * flatten a complex type, putting attribute copies before child elements.
 */
package com.ellefen.xmlconverter.adapter.platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes, from a schema an adapter wrote, an XQuery that builds an instance of that schema from
 * the document bound to the external variable $input: one for loop per repeating element (the
 * first match for the others), the declared attributes and the text copied. Children come in the
 * order the schema declares them.
 */
public class XQueryFromXsd
{
    /**
     * Nodes are matched on this namespace URI, so a schema parsed without namespace awareness
     * yields no children at all.
     */
    private static final String XS = "http://www.w3.org/2001/XMLSchema";

    private final Map<String, Element> m_elements = new HashMap<String, Element>();
    private final Map<String, Element> m_types = new HashMap<String, Element>();
    private final StringBuilder m_out = new StringBuilder();

    private XQueryFromXsd(Element schema)
    {
        for (Element e : children(schema))
        {
            // Both complexType and simpleType end in Type, so both are indexed in m_types.
            if (e.getLocalName().equals("element"))
                m_elements.put(e.getAttribute("name"), e);
            else if (e.getLocalName().endsWith("Type"))
                m_types.put(e.getAttribute("name"), e);
        }
    }

    /**
     * @param schema the xs:schema element, parsed namespace aware
     * @return the XQuery text
     */
    public static String toXQuery(Element schema)
    {
        XQueryFromXsd q = new XQueryFromXsd(schema);
        q.m_out.append("declare variable $input external;\n\n");
        String sep = "";
        for (Element e : children(schema))
            if (e.getLocalName().equals("element"))
            {
                q.m_out.append(sep);
                q.element(e, "$input", "");
                sep = ",\n";
            }
        return q.m_out.append('\n').toString();
    }

    private void element(Element decl, String context, String indent)
    {
        // maxOccurs is read before ref is followed, since occurrence is set on the referencing
        // declaration, not on the global one.
        String max = decl.getAttribute("maxOccurs");
        if (decl.hasAttribute("ref"))
            decl = m_elements.get(local(decl.getAttribute("ref")));
        String name = decl.getAttribute("name");
        String var = "$" + name;
        // For example, maxOccurs="unbounded" loops over every match, while an absent maxOccurs or
        // "1" appends [1] to take only the first.
        boolean repeating = max.length() > 0 && !max.equals("1");
        m_out.append(indent).append("for ").append(var).append(" in ").append(context).append('/').append(name)
            .append(repeating ? "" : "[1]").append('\n').append(indent).append("return\n");
        List<Object> content = new ArrayList<Object>();
        Element type = firstChild(decl, "complexType");
        // A built-in type such as xs:string resolves only if the schema declares a type of that
        // local name; otherwise text() is copied.
        if (type == null && decl.hasAttribute("type"))
            type = m_types.get(local(decl.getAttribute("type")));
        if (type == null || type.getLocalName().equals("simpleType"))
            content.add(var + "/text()");
        else
            complexContent(type, var, content);
        indent += "  ";
        m_out.append(indent).append('<').append(name);
        // An empty complex type writes a self-closing element with no enclosed expression.
        if (content.isEmpty())
        {
            m_out.append("/>");
            return;
        }
        m_out.append(">{\n");
        String sep = "";
        for (Object c : content)
        {
            m_out.append(sep);
            // Child declarations recurse with this element's variable as context, so paths nest,
            // e.g. $order/line; strings are attribute or text paths.
            if (c instanceof Element)
                element((Element) c, var, indent + "  ");
            else
                m_out.append(indent).append("  ").append(c);
            sep = ",\n";
        }
        m_out.append('\n').append(indent).append("}</").append(name).append('>');
    }

    /**
     * Collects the content of a complex type: the attribute copies first (strings), then the
     * child element declarations in schema order.
     */
    private void complexContent(Element type, String var, List<Object> content)
    {
        // Attributes go first because attribute nodes in an XQuery element constructor's content
        // must come before other child nodes.
        List<Object> elements = new ArrayList<Object>();
        collect(type, var, content, elements);
        content.addAll(elements);
    }

    private void collect(Element parent, String var, List<Object> attributes, List<Object> elements)
    {
        for (Element e : children(parent))
        {
            String n = e.getLocalName();
            if (n.equals("attribute"))
                attributes.add(var + "/@" + (e.hasAttribute("ref") ? e.getAttribute("ref") : e.getAttribute("name")));
            else if (n.equals("element"))
                elements.add(e);
            else if (n.equals("extension") && e.getParentNode().getLocalName().equals("simpleContent"))
            {
                collect(e, var, attributes, elements);
                // The simple content's text joins the element list, so it follows every attribute
                // copy.
                elements.add(var + "/text()");
            }
            else if (!n.equals("annotation"))
                collect(e, var, attributes, elements);
        }
    }

    private static String local(String qname)
    {
        // Without a colon, indexOf gives -1 and the whole name is kept; tns:order gives order.
        return qname.substring(qname.indexOf(':') + 1);
    }

    private static Element firstChild(Element parent, String localName)
    {
        for (Element e : children(parent))
            if (e.getLocalName().equals(localName))
                return e;
        return null;
    }

    private static List<Element> children(Element parent)
    {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && XS.equals(n.getNamespaceURI()))
                list.add((Element) n);
        return list;
    }
}
