package com.ellefen.xmlconverter.platform;

import java.util.Stack;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * Builds a DOM tree from SAX events under a given root. Nodes are either appended or inserted
 * before a set sibling.
 */
public class SAX2DOM implements ContentHandler, LexicalHandler {
    private static final String XMLNS_PREFIX = "xmlns";
    private static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";
    private static final String XMLNS_STRING = "xmlns:";
    private static final String EMPTYSTRING = "";

    // DOM root node
    private Node _root = null;

    // Factory to create DOM subtree
    private Document _document = null;

    // The node before which nodes are inserted under the root
    private Node _nextSibling = null;

    // Track the current parent node
    private Stack _nodeStk = new Stack();

    // Namespace declarations which occur for a StartElement event
    private Vector _namespaceDecls = null;

    // Track the last sibling node
    private Node _lastSibling = null;

    public SAX2DOM() throws ParserConfigurationException {
        _document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        _root = _document;
    }

    /**
     * A non-Document root creates its nodes through its owner document. A null root gets a fresh
     * empty Document.
     */
    public SAX2DOM(Node root, Node nextSibling) throws ParserConfigurationException {
        _root = root;
        if (root instanceof Document) {
            _document = (Document)root;
        } else if (root != null) {
            _document = root.getOwnerDocument();
        } else {
            _document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            _root = _document;
        }
        _nextSibling = nextSibling;
    }

    public SAX2DOM(Node root) throws ParserConfigurationException {
        this(root, null);
    }

    public Node getDOM() {
        return _root;
    }

    public void characters(char ch[], int start, int length) {
        Node node = (Node)_nodeStk.peek();
        // DOM does not allow text directly under a Document, so character data at that level is
        // dropped.
        if (node != _document) {
            // Consecutive characters calls are merged into the last Text node. _lastSibling is
            // cleared at element boundaries and set to comments and PIs, so text never merges
            // across them.
            String str = new String(ch, start, length);

            // Append to the last node if it is a Text node
            if (_lastSibling != null && _lastSibling.getNodeType() == Node.TEXT_NODE) {
                ((Text)_lastSibling).appendData(str);
            }
            // No text node in which to append -- a new one must be created
            else if (node == _root && _nextSibling != null) {
                _lastSibling = node.insertBefore(_document.createTextNode(str), _nextSibling);
            } else {
                _lastSibling = node.appendChild(_document.createTextNode(str));
            }
        }
    }

    /**
     * The root must be on the stack before any other event, since every handler peeks at it.
     */
    public void startDocument() {
        // Make the DOM root node (Document or DocumentFragment) the 
        // first node on the stack
        _nodeStk.push(_root);
    }

    public void endDocument() {
        _nodeStk.pop();
    }

    public void startElement(String namespace, String localName, String qName, Attributes attrs) {
        Element tmp = _document.createElementNS(namespace, qName);

        // Add namespace declarations first
        if (_namespaceDecls != null) {
            final int nDecls = _namespaceDecls.size();

            for (int i = 0; i < nDecls; i++) {
                // Declarations are stored as prefix, uri pairs, and this extra increment steps by
                // two. ["", "u1", "p", "u2"] yields xmlns="u1" and xmlns:p="u2".
                final String prefix = (String)_namespaceDecls.elementAt(i++);

                if (prefix == null || prefix.equals(EMPTYSTRING)) {
                    tmp.setAttributeNS(XMLNS_URI, XMLNS_PREFIX, (String)_namespaceDecls.elementAt(i));
                } else {
                    tmp.setAttributeNS(XMLNS_URI, XMLNS_STRING + prefix, (String)_namespaceDecls.elementAt(i));
                }
            }
            // Reset the buffer
            _namespaceDecls.clear();
        }

        // Add attributes ...
        final int nattrs = attrs.getLength();
        for (int i = 0; i < nattrs; i++) {
            // Attributes without a local name come from a parser that is not namespace aware, so
            // they are set by qualified name only.
            if (attrs.getLocalName(i) == null) {
                tmp.setAttribute(attrs.getQName(i), attrs.getValue(i));
            } else {
                tmp.setAttributeNS(attrs.getURI(i), attrs.getQName(i), attrs.getValue(i));
            }
        }
        // Append this node to the node on the top of the stack 
        Node last = (Node)_nodeStk.peek();

        // Insert element as child of root if it has been specified
        if (last == _root && _nextSibling != null) {
            // Only direct children of the root go before _nextSibling; deeper nodes are appended
            // to their parent.
            last.insertBefore(tmp, _nextSibling);
        } else {
            last.appendChild(tmp);
        }
        // Push this node onto the stack
        _nodeStk.push(tmp);
        _lastSibling = null;
    }

    public void endElement(String namespace, String localName, String qname) {
        _nodeStk.pop();
        _lastSibling = null;
    }

    // NOTE: The following two methods must NOT insert nodes as start/end events
    public void startPrefixMapping(String prefix, String uri) {
        // Mappings are buffered until the next startElement and attached to that element as xmlns
        // attributes.
        if (_namespaceDecls == null) {
            // Create a new vector to store namespace decls
            _namespaceDecls = new Vector(2);
        }
        // Adding namespace declaration to vector
        _namespaceDecls.addElement(prefix);
        _namespaceDecls.addElement(uri);
    }

    /**
     * Nothing to undo, because the declarations already live on the element that received them.
     */
    public void endPrefixMapping(String prefix) {
    }

    /**
     * Ignorable whitespace is not added to the tree.
     */
    public void ignorableWhitespace(char[] ch, int start, int length) {
        return;
    }

    public void processingInstruction(String target, String data) {
        final Node last = (Node)_nodeStk.peek();
        ProcessingInstruction pi = _document.createProcessingInstruction(target, data);

        if (pi != null) {
            // Insert element as child of root if it has been specified
            if (last == _root && _nextSibling != null) {
                last.insertBefore(pi, _nextSibling);
            } else {
                last.appendChild(pi);
            }
            _lastSibling = pi;
        }
    }

    public void setDocumentLocator(Locator locator) {
        return;
    }

    public void skippedEntity(String name) {
        return;
    }

    public void comment(char[] ch, int start, int length) {
        final Node last = (Node)_nodeStk.peek();
        Comment comment = _document.createComment(new String(ch, start, length));
        if (comment != null) {
            // Insert element as child of root if it has been specified
            if (last == _root && _nextSibling != null) {
                last.insertBefore(comment, _nextSibling);
            } else {
                last.appendChild(comment);
            }
            _lastSibling = comment;
        }
    }

    /**
     * CDATA content arrives through characters and becomes ordinary text, so no CDATASection nodes
     * are made.
     */
    public void startCDATA() {
        return;
    }

    public void endCDATA() {
        return;
    }

    public void startEntity(String name) {
        return;
    }

    public void endDTD() {
        return;
    }

    public void endEntity(String name) {
        return;
    }

    public void startDTD(String name, String publicId, String systemId) throws SAXException {
        return;
    }
}
