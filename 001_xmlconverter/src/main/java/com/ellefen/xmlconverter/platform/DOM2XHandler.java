/*
 * Replays a DOM subtree as a stream of XHandler events, one stack entry per step. A single
 * explicit stack holds nodes still to visit plus Integer end markers. Starting an element pushes
 * the element, then an ELEMENT_NODE marker, then its first child, so the end event fires only
 * after the whole subtree. next() runs one step, and runToEnd() loops until the stack is empty;
 * both rewrap SAXException as ConverterException. setXHandler must be called before the first
 * step, because events go straight to the handler field.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.IDispatchable;
import com.ellefen.xmlconverter.interfaces.ISource2XHandler;
import com.ellefen.xmlconverter.interfaces.XHandler;

import java.util.Stack;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class DOM2XHandler implements IDispatchable, ISource2XHandler {
    /**
     * Mixes three kinds of entry, popped in LIFO order: Node entries still to visit, Integer
     * markers naming the kind of end event that is due, and a null left by a childless document.
     */
    private Stack _nodeStack;
    /**
     * Root of the walk; it is pushed first, and it is the only node whose siblings are not
     * visited.
     */
    private Node _dom;
    private XHandler _xhandler;

    public DOM2XHandler(Node DOM) {
        _dom = DOM;
        startParseAt(DOM);
    }

    public void setXHandler(XHandler xhandler) {
        _xhandler = xhandler;
    }

    /**
     * Uses the namespace-aware local name when the DOM has one. For nodes built without namespaces
     * that name is null, so the prefix is stripped from the qualified name, e.g. "x:item" gives
     * "item"; a colon at index 0 is kept, so ":a" stays ":a".
     */
    private static String getLocalName(Node n) {
        String name = n.getLocalName();
        if (name == null) {
            name = n.getNodeName();
            int lastIndex = name.lastIndexOf(':');
            if (lastIndex > 0) {
                name = name.substring(lastIndex + 1);
            }
        }
        return name;
    }

    private void startParseAt(Node startNode) {
        _nodeStack = new Stack();
        _nodeStack.push(_dom);
    }

    /**
     * Each step consumes one stack entry and may emit no event, one event, or several (prefix
     * mappings followed by startElement). It returns false once the walk is finished and keeps
     * returning false after that.
     */
    public boolean next() throws Exception {
        try {
            return parseOneNode();
        } catch (SAXException e) {
            throw ConverterException.WrapAsConverterException(e);
        }
    }

    public void runToEnd() throws Exception {
        try {
            while (parseOneNode() == true) {
                // repeatedly call parseOneNode() until it returns false
            }
        } catch (SAXException e) {
            throw ConverterException.WrapAsConverterException(e);
        }
    }

    private boolean parseOneNode() throws Exception {
        if ((_nodeStack == null) || (_nodeStack.size() == 0)) {
            return false;
        }

        Object entry = _nodeStack.pop();
        // A null entry comes from a document with no children and is consumed without an event.
        if (entry == null) {
            return true;
        } else if (entry instanceof Integer) {
            switch (((Integer)entry).shortValue()) {
                case Node.ELEMENT_NODE:
                    {
                        // The element was pushed directly beneath its marker, so the next pop is
                        // always that element.
                        Node node = (Node)_nodeStack.pop();
                        _xhandler.endElement(node.getNamespaceURI(), getLocalName(node), node.getNodeName());
                        // The prefixes its start mapped go out of scope with it.
                        NamedNodeMap attrMap = node.getAttributes();
                        for (int a = 0; a < attrMap.getLength(); a++) {
                            String attrName = attrMap.item(a).getNodeName();
                            if (attrName.equals("xmlns")) {
                                _xhandler.endPrefixMapping("");
                            } else if (attrName.startsWith("xmlns:")) {
                                _xhandler.endPrefixMapping(attrName.substring(attrName.indexOf(':') + 1));
                            }
                        }
                    }
                    return true;

                case Node.DOCUMENT_NODE:
                    _xhandler.endDocument();
                    return true;
            }
        }

        Node node = (Node)entry;
        // The next sibling goes on the stack before this node's children, so the whole subtree is
        // emitted before the sibling. The start node's siblings lie outside the walked tree.
        Node next = node.getNextSibling();
        if (next != null && node != _dom) {
            _nodeStack.push(next);
        }

        switch (node.getNodeType()) {
            // Attribute nodes, entity nodes, entity references and any unlisted node type emit
            // nothing and push no children, so nothing beneath them is visited; a following
            // sibling was already pushed above.
            case Node.ATTRIBUTE_NODE:
                break;
            case Node.CDATA_SECTION_NODE:
                {
                    String val = node.getNodeValue();
                    if (_xhandler != null) {
                        _xhandler.startCDATA();
                        _xhandler.characters(val.toCharArray(), 0, val.length());
                        _xhandler.endCDATA();
                    } else {
                        _xhandler.characters(val.toCharArray(), 0, val.length());
                    }
                }
                break;
            case Node.COMMENT_NODE:
                if (_xhandler != null) {
                    String val = node.getNodeValue();
                    _xhandler.comment(val.toCharArray(), 0, val.length());
                }
                break;
            case Node.DOCUMENT_NODE:
                _xhandler.startDocument();
                // The document needs no node under its marker, because endDocument takes no
                // arguments. The first child is pushed even when it is null.
                _nodeStack.push(new Integer(Node.DOCUMENT_NODE));
                _nodeStack.push(node.getFirstChild());
                break;
            case Node.ELEMENT_NODE:
                {
                    AttributesImpl attrs = new AttributesImpl();
                    NamedNodeMap attrMap = node.getAttributes();
                    int attrLength = attrMap.getLength();

                    // Namespace declarations become startPrefixMapping calls issued before
                    // startElement and are kept out of the attribute list; "xmlns:p" maps prefix
                    // "p".
                    for (int a = 0; a < attrLength; a++) {
                        Node attrNode = attrMap.item(a);
                        String attrName = attrNode.getNodeName();

                        if (attrName.equals("xmlns")) {
                            _xhandler.startPrefixMapping("", attrNode.getNodeValue());
                        } else if (attrName.startsWith("xmlns:")) {
                            _xhandler.startPrefixMapping(attrName.substring(attrName.indexOf(':') + 1), attrNode.getNodeValue());
                        } else {
                            // Every other attribute is reported with type CDATA.
                            attrs.addAttribute(attrNode.getNamespaceURI(), getLocalName(attrNode), attrName, "CDATA", attrNode.getNodeValue());
                        }
                    }

                    String tag = node.getNodeName();
                    String ns = node.getNamespaceURI();
                    String localName = getLocalName(node);
                    _xhandler.startElement(ns, localName, tag, attrs);
                    // Trace for <a><b/>t</a> starting at a: a starts and pushes a, marker, b; b
                    // pushes its sibling t, starts, and pushes b and a marker; that marker ends b;
                    // t gives characters; the last marker ends a.
                    _nodeStack.push(node);
                    _nodeStack.push(new Integer(Node.ELEMENT_NODE));
                    if (node.getFirstChild() != null) {
                        _nodeStack.push(node.getFirstChild());
                    }
                }
                break;
            case Node.ENTITY_NODE:
                break;
            case Node.ENTITY_REFERENCE_NODE:
                break;
            case Node.TEXT_NODE:
                {
                    String val = node.getNodeValue();
                    _xhandler.characters(val.toCharArray(), 0, val.length());
                }
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                _xhandler.processingInstruction(node.getNodeName(), node.getNodeValue());
                break;
        }

        return true;
    }
}
