package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.exception.ConverterException;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

/**
 * Custom StAX factory methods.
 */
public class StAXFactory {
    /**
     * Synchronized factory method to always return the same input factory.
     */
    private static synchronized XMLInputFactory getInputFactory() {
        // Built once under the class lock and shared by all callers.
        if (s_inputFactory == null) {
            // This one factory serves every reader, so the property set below applies to all of
            // them.
            s_inputFactory = XMLInputFactory.newInstance();
            // do not resolve external entities
            s_inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        }
        return s_inputFactory;
    }

    private static XMLInputFactory s_inputFactory;

    /**
     * Synchronized factory method to always return the same output factory.
     */
    private static synchronized XMLOutputFactory getOutputFactory() {
        // The same lazy, lock-guarded single instance as the input factory, with no properties
        // changed.
        if (s_outputFactory == null) {
            s_outputFactory = XMLOutputFactory.newInstance();
        }
        return s_outputFactory;
    }

    private static XMLOutputFactory s_outputFactory;

    /**
     * Reusable factory method.
     */
    public static XMLStreamReader createXMLStreamReader(InputStream in) throws ConverterException {
        try {
            return getInputFactory().createXMLStreamReader(in);
        } catch (XMLStreamException e) {
            // StAX errors reach callers only as ConverterException.
            throw ConverterException.WrapAsConverterException(e);
        }
    }

    /**
     * Reusable factory method.
     */
    public static XMLStreamReader createXMLStreamReader(Reader in) throws ConverterException {
        try {
            return getInputFactory().createXMLStreamReader(in);
        } catch (XMLStreamException e) {
            throw ConverterException.WrapAsConverterException(e);
        }
    }

    /**
     * Reusable factory method supporting a SAX InputSource.
     */
    public static XMLStreamReader createXMLStreamReader(InputSource in) throws ConverterException {
        try {
            // A character stream comes first, then a byte stream with its encoding, else the system ID.
            if (in.getCharacterStream() != null) {
                return getInputFactory().createXMLStreamReader(in.getCharacterStream());
            } else if (in.getByteStream() == null) {
                return getInputFactory().createXMLStreamReader(new StreamSource(in.getSystemId()));
            }
            return getInputFactory().createXMLStreamReader(in.getByteStream(),in.getEncoding());
        } catch (XMLStreamException e) {
            throw ConverterException.WrapAsConverterException(e);
        }
    }

    /**
     * Reusable factory method.
     */
    public static XMLStreamWriter createXMLStreamWriter(OutputStream out) throws ConverterException {
        try {
            return getOutputFactory().createXMLStreamWriter(out);
        } catch (XMLStreamException e) {
            throw ConverterException.WrapAsConverterException(e);
        }
    }


}
