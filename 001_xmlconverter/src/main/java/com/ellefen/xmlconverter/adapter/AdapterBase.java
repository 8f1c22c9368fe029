package com.ellefen.xmlconverter.adapter;

import com.ellefen.xmlconverter.adapter.platform.NameTable;
import com.ellefen.xmlconverter.adapter.platform.XQueryFromXsd;
import com.ellefen.xmlconverter.exception.ConverterArgumentException;
import com.ellefen.xmlconverter.interfaces.IDispatchable;
import com.ellefen.xmlconverter.interfaces.IFinishable;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.BOMDetector;
import com.ellefen.xmlconverter.platform.FinishedListenerQueue;
import com.ellefen.xmlconverter.platform.XMLTextWriter;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Base of every adapter ("XBase"). An adapter converts one native format: to XML, stepped through
 * next() after initToXml has bound it to an XWriter; from XML, through the XHandler it hands out;
 * and it may write the schema of its XML. The engine gives it the native source or result, its
 * options and the XWriter before the conversion starts. An adapter keeps per-run state, so each
 * conversion uses a fresh one.
 */
public abstract class AdapterBase implements IDispatchable
{
    private NameTable m_nameTable = new NameTable();
    private Map<String, String> m_options = new LinkedHashMap<String, String>();
    private Element m_configurationElement;
    private InputStream m_sourceStream;
    private Reader m_sourceReader;
    private BufferedReader m_sourceCharacters;
    private OutputStream m_resultStream;
    private Writer m_resultWriter;
    private Writer m_resultCharacters;
    private Writer m_xmlCharacters;
    private XWriter m_xwriter;
    private FinishedListenerQueue m_finished = new FinishedListenerQueue();

    protected AdapterBase()
    {
    }

    /**
     * The options every adapter takes, one "name|type|description|default" line each, joined by
     * '\n' with no trailing '\n'.
     * @param defaultEncoding the adapter's native encoding
     */
    public static String getParametersList(String defaultEncoding)
    {
        return "encoding|encoding|" + Translate.format("base.encoding") + "|" + defaultEncoding;
    }

    public abstract String getUrlName();

    public abstract String getDescription();

    public abstract String getExtensions();

    /**
     * Encoding of the native data when no encoding option is given.
     */
    public String getNativeEncodingString()
    {
        return "UTF-8";
    }

    public boolean canToXsd()
    {
        return false;
    }

    /**
     * Whether a schema (or XQuery) of this adapter needs a native source to be written.
     */
    public boolean requiresSourceForSchema()
    {
        return true;
    }

    /**
     * Hook: prepares next() to write the native source as XML to xw.
     */
    protected void initToXml(XWriter xw) throws Exception
    {
        throw new ConverterArgumentException(Translate.format("convImpl.Direction", getUrlName(), "to XML"));
    }

    /**
     * Hook: prepares next() to write the schema to xw; out is the result as characters, when it is
     * a character stream, else null.
     */
    protected void initToXsd(XWriter xw, Writer out) throws Exception
    {
    }

    /**
     * Hook: the handler that writes the XML it receives as native data.
     */
    protected XHandler getXHandlerImpl() throws Exception
    {
        throw new ConverterArgumentException(Translate.format("convImpl.Direction", getUrlName(), "from XML"));
    }

    /**
     * One step of the conversion.
     * @return false when done
     */
    public abstract boolean next() throws Exception;

    public void runToEnd() throws Exception
    {
        while (next())
        {
        }
    }

    protected NameTable getNameTable()
    {
        return m_nameTable;
    }

    // Engine side: set up before a run.

    /**
     * Stores one option, named as in the adapter's getParametersList(); subclasses read theirs
     * here and pass the call on.
     */
    public void setOption(String name, String value) throws ConverterArgumentException
    {
        m_options.put(name, value);
    }

    /**
     * @return the option's value, or null when it was not given
     */
    public String getOption(String name)
    {
        return m_options.get(name);
    }

    /**
     * The element of the configuration document, when the adapter was configured by one.
     */
    public void setConfigurationElement(Element element)
    {
        m_configurationElement = element;
    }

    protected Element getConfigurationElement()
    {
        return m_configurationElement;
    }

    public void setSource(InputStream in)
    {
        m_sourceStream = in;
    }

    public void setSource(Reader in)
    {
        m_sourceReader = in;
    }

    public void setResult(OutputStream out)
    {
        m_resultStream = out;
    }

    public void setResult(Writer out)
    {
        m_resultWriter = out;
    }

    /**
     * The writer XML output goes to, and the characters it writes to, if any.
     */
    public void setXWriter(XWriter xw, Writer xmlCharacters)
    {
        m_xwriter = xw;
        m_xmlCharacters = xmlCharacters;
        if (xw != null)
            xw.nametable(m_nameTable);
    }

    public void addFinishedListener(IFinishable listener)
    {
        m_finished.addListener(listener);
    }

    /**
     * Starts a conversion to XML on the XWriter given by setXWriter.
     */
    public void startToXml() throws Exception
    {
        initToXml(m_xwriter);
    }

    /**
     * Starts writing the schema on the XWriter given by setXWriter.
     */
    public void initToXsd() throws Exception
    {
        if (!canToXsd())
            throw new ConverterArgumentException(Translate.format("convImpl.NoSchema", getUrlName()));
        initToXsd(m_xwriter, m_xmlCharacters);
    }

    /**
     * Writes the XQuery text to the result: the adapter writes its schema, and the XQuery that
     * builds an instance of it is derived from that.
     */
    public void initToXquery() throws Exception
    {
        if (!canToXsd())
            throw new ConverterArgumentException(Translate.format("convImpl.NoSchema", getUrlName()));
        StringWriter xsd = new StringWriter();
        initToXsd(new XMLTextWriter(xsd, null), null);
        runToEnd();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element schema = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xsd.toString()))).getDocumentElement();
        m_xmlCharacters.write(XQueryFromXsd.toXQuery(schema));
        m_xmlCharacters.flush();
    }

    /**
     * The handler a conversion from XML feeds.
     */
    public XHandler getXHandler() throws Exception
    {
        return getXHandlerImpl();
    }

    // Adapter side.

    /**
     * The encoding option, or the native encoding.
     */
    protected String getEncoding()
    {
        String e = getOption("encoding");
        return e != null && e.length() > 0 ? e : getNativeEncodingString();
    }

    /**
     * The native source as characters: a character source as it is, a byte source decoded by its
     * byte-order mark or else by the encoding.
     */
    protected BufferedReader getSourceAsCharacterStream() throws Exception
    {
        if (m_sourceCharacters == null)
        {
            Reader r = m_sourceReader;
            if (r == null)
            {
                if (m_sourceStream == null)
                    throw new ConverterArgumentException(Translate.format("convImpl.Source"));
                r = BOMDetector.getReader(m_sourceStream, getEncoding());
            }
            m_sourceCharacters = r instanceof BufferedReader ? (BufferedReader) r : new BufferedReader(r);
        }
        return m_sourceCharacters;
    }

    /**
     * The native result as characters, encoded with the encoding.
     */
    protected Writer getResultAsCharacterStream() throws Exception
    {
        if (m_resultCharacters == null)
        {
            if (m_resultWriter != null)
                m_resultCharacters = m_resultWriter;
            else if (m_resultStream != null)
                m_resultCharacters = new BufferedWriter(new OutputStreamWriter(m_resultStream, getEncoding()));
            else
                throw new ConverterArgumentException(Translate.format("convImpl.Form", "null"));
        }
        return m_resultCharacters;
    }

    /**
     * Line terminator of the native data written: the platform's.
     */
    protected String getEndOfLine()
    {
        return System.lineSeparator();
    }

    /**
     * Called by the adapter once it has written all its native output: flushes the result and
     * tells the listeners the run is finished.
     */
    protected void OnInputFinished() throws IOException
    {
        try
        {
            if (m_resultCharacters != null)
                m_resultCharacters.flush();
            else if (m_resultStream != null)
                m_resultStream.flush();
        }
        finally
        {
            m_finished.sendFinished();
        }
    }
}
