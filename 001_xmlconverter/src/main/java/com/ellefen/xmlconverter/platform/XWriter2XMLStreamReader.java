package com.ellefen.xmlconverter.platform;

import javax.xml.stream.XMLStreamConstants;

/**
 * Bridge from an XWriter to an XMLStreamReader: written events are queued as StAXEvents and the
 * producer is stepped when the queue is empty. Placeholder: only the static helpers are written;
 * the bridge comes with the StAX result forms.
 */
public class XWriter2XMLStreamReader
{
    /**
     * @return true when the text is made of whitespace only
     */
    static boolean hasWhitespace(String text)
    {
        if (text == null)
            return true;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r')
                return false;
        }
        return true;
    }

    /**
     * @return the name of an XMLStreamConstants event type; flag bits above 16 are ignored
     */
    static String getStringFromConstant(int type)
    {
        switch (type & 0xffff)
        {
        case XMLStreamConstants.START_ELEMENT: return "START_ELEMENT";
        case XMLStreamConstants.END_ELEMENT: return "END_ELEMENT";
        case XMLStreamConstants.PROCESSING_INSTRUCTION: return "PROCESSING_INSTRUCTION";
        case XMLStreamConstants.CHARACTERS: return "CHARACTERS";
        case XMLStreamConstants.COMMENT: return "COMMENT";
        case XMLStreamConstants.SPACE: return "SPACE";
        case XMLStreamConstants.START_DOCUMENT: return "START_DOCUMENT";
        case XMLStreamConstants.END_DOCUMENT: return "END_DOCUMENT";
        case XMLStreamConstants.ENTITY_REFERENCE: return "ENTITY_REFERENCE";
        case XMLStreamConstants.ATTRIBUTE: return "ATTRIBUTE";
        case XMLStreamConstants.DTD: return "DTD";
        case XMLStreamConstants.CDATA: return "CDATA";
        case XMLStreamConstants.NAMESPACE: return "NAMESPACE";
        case XMLStreamConstants.NOTATION_DECLARATION: return "NOTATION_DECLARATION";
        case XMLStreamConstants.ENTITY_DECLARATION: return "ENTITY_DECLARATION";
        default: return "UNKNOWN_EVENT_TYPE " + (type & 0xffff);
        }
    }
}
