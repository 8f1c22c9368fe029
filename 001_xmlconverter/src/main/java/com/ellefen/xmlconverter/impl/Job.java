package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.InputStreamResult;
import com.ellefen.xmlconverter.OutputStreamSource;
import com.ellefen.xmlconverter.XMLStreamReaderResult;
import com.ellefen.xmlconverter.XMLStreamWriterSource;
import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.IConversionController;
import com.ellefen.xmlconverter.interfaces.IConversionControllerNotifier;
import com.ellefen.xmlconverter.interfaces.IConverterStarter;
import com.ellefen.xmlconverter.interfaces.IDispatchable;
import com.ellefen.xmlconverter.interfaces.IFinishable;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.DOM2XHandler;
import com.ellefen.xmlconverter.platform.ExceptionListenerQueue;
import com.ellefen.xmlconverter.platform.SAX2DOM;
import com.ellefen.xmlconverter.platform.SAX2XHandler;
import com.ellefen.xmlconverter.platform.Smart;
import com.ellefen.xmlconverter.platform.XMLStreamWriter2XHandler;
import com.ellefen.xmlconverter.platform.XMLTextWriter;
import com.ellefen.xmlconverter.platform.XWriter2SAX;
import com.ellefen.xmlconverter.platform.XWriter2XMLStreamReader;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

/**
 * One conversion: binds the adapter to the source and result and runs it to the end. Forms that
 * hand a stream, reader, writer or handler to the caller leave the run open (deferred): the caller
 * drives the rest of it, stepping the adapter through next() or pushing XML into it, and the Job
 * closes what it opened when the adapter has finished or the caller closes the form.
 */
public class Job implements IConversionController, IFinishable, IDispatchable
{
    protected final ConverterImpl       m_converter;
    protected final Smart.SmartSource   m_source;
    protected final Smart.SmartResult   m_result;
    protected final AdapterBase         m_adapter;
    protected final Configuration       m_configuration;
    protected final ErrorHandler        m_errorHandler;
    protected final ErrorListener       m_errorListener;
    /** parts of the run told when it fails */
    protected final ExceptionListenerQueue m_cancel = new ExceptionListenerQueue();
    /** the caller drives the rest of the run */
    private boolean m_deferred;
    /** XML output while the adapter writes it; null once ended */
    private XWriter m_xw;
    private SAX2DOM m_dom;
    /** the adapter's handler, for XML parsed once its OutputStream is closed */
    private XHandler m_xhandler;
    private boolean m_parsed;

    protected Job(ConverterImpl converter,
                  Smart.SmartSource source,
                  Smart.SmartResult result,
                  AdapterBase adapter,
                  Configuration config,
                  ErrorHandler eh,
                  ErrorListener el) throws ConverterException
    {
        m_converter = converter;
        m_source = source;
        m_result = result;
        m_adapter = adapter;
        m_configuration = config;
        m_errorHandler = eh;
        m_errorListener = el;
        adapter.addFinishedListener(this);
    }

    /**
     * Runs the conversion to its end; a failure is thrown as a ConverterException.
     */
    public void run() throws ConverterException
    {
        try
        {
            if (m_converter.m_kind == 2)
                fromXml();
            else
                toXml();
        }
        catch (Exception e)
        {
            m_deferred = false;
            fail(e);
            throw ConverterException.WrapAsConverterException(e);
        }
        finally
        {
            try
            {
                if (!m_deferred)
                    close();
            }
            catch (IOException e)
            {
                fail(e);
                throw ConverterException.WrapAsConverterException(e);
            }
        }
    }

    /**
     * Cancels the parts of the run, and reports the failure to the error handler as
     * a fatal error unless it is the parser's own (the parser has reported that).
     */
    private void fail(Exception e)
    {
        m_cancel.sendException(e);
        if (m_errorHandler != null && !(e instanceof SAXParseException))
        {
            try
            {
                m_errorHandler.fatalError(new SAXParseException(e.getMessage(), null, e));
            }
            catch (SAXException ignored)
            {
                // the conversion's failure is thrown anyway
            }
        }
    }

    /** Native data in: a character source as it is, else the bytes. */
    private void nativeSource() throws Exception
    {
        Reader r = m_source.getReader();
        if (r != null)
            m_adapter.setSource(r);
        else
            m_adapter.setSource(m_source.getInputStream());
    }

    /**
     * XML out: SAX events to a SAXResult's handler, a DOM node built from them, events pulled
     * from an XMLStreamReader, text to the result's writer, or UTF-8 to its bytes (or to the pipe
     * an InputStreamResult reads).
     */
    private XWriter xmlResult() throws Exception
    {
        Result r = m_result.getResult();
        XWriter xw;
        Writer w = null;
        String encoding = null;
        if (r instanceof XMLStreamReaderResult)
        {
            XWriter2XMLStreamReader reader = new XWriter2XMLStreamReader(this);
            reader.setConversionController(this);
            ((XMLStreamReaderResult) r).setXMLStreamReader(reader);
            m_deferred = true;
            xw = reader;
        }
        else if (r instanceof SAXResult)
        {
            ContentHandler ch = ((SAXResult) r).getHandler();
            LexicalHandler lh = ((SAXResult) r).getLexicalHandler();
            if (lh == null && ch instanceof LexicalHandler)
                lh = (LexicalHandler) ch;
            xw = new XWriter2SAX(ch, lh);
        }
        else if (r instanceof DOMResult)
        {
            m_dom = new SAX2DOM(((DOMResult) r).getNode(), ((DOMResult) r).getNextSibling());
            xw = new XWriter2SAX(m_dom, m_dom);
        }
        else
        {
            w = m_result.getWriter();
            if (w == null)
            {
                encoding = "UTF-8";
                OutputStream out;
                if (r instanceof InputStreamResult)
                {
                    out = m_result.openPipe(this, this);
                    m_deferred = true;
                }
                else
                    out = m_result.getOutputStream();
                w = new BufferedWriter(new OutputStreamWriter(out, encoding));
            }
            xw = new XMLTextWriter(w, encoding);
        }
        m_adapter.setXWriter(xw, w);
        return xw;
    }

    /**
     * Native data to XML (kind 1), or the schema (kind 3) or XQuery (kind 4), which the converter
     * starts and which may need no source.
     */
    private void toXml() throws Exception
    {
        if (m_source != null)
            nativeSource();
        m_xw = xmlResult();
        if (m_converter.m_kind == 1)
            m_adapter.startToXml();
        else
            ((IConverterStarter) m_converter).initTo(m_adapter);
        if (!m_deferred)
            runToEnd();
    }

    // IDispatchable: one step of the adapter writing XML; its end ends the XML.

    public void runToEnd() throws Exception
    {
        while (next())
        {
        }
    }

    public boolean next() throws Exception
    {
        if (m_xw == null)
            return false;
        if (m_adapter.next())
        {
            // A caller reading the output waits for what this step wrote.
            if (m_deferred)
                m_xw.flush();
            return true;
        }
        XWriter xw = m_xw;
        m_xw = null;
        // The XQuery is text: no XML declaration after it.
        if (m_converter.m_kind == 4)
            xw.flush();
        else
            xw.endStream();
        if (m_dom != null && ((DOMResult) m_result.getResult()).getNode() == null)
            ((DOMResult) m_result.getResult()).setNode(m_dom.getDOM());
        if (m_deferred)
            close();
        return true;
    }

    /**
     * XML in, into the adapter's XHandler, which writes the native result: a DOM walked node by
     * node; or, left to the caller, an XMLStreamWriter, the content handler of an XMLReader put
     * into an empty SAXSource, or an OutputStream parsed when it is closed; else the source parsed
     * by its own XMLReader or the JDK's.
     */
    private void fromXml() throws Exception
    {
        Writer w = m_result.getWriter();
        if (w != null)
            m_adapter.setResult(w);
        else
            m_adapter.setResult(m_result.getOutputStream());
        XHandler xh = m_adapter.getXHandler();
        Source s = m_source.getSource();
        if (s instanceof DOMSource)
        {
            DOM2XHandler d2x = new DOM2XHandler(((DOMSource) s).getNode());
            d2x.setXHandler(xh);
            d2x.runToEnd();
        }
        else if (s instanceof XMLStreamWriterSource)
        {
            XMLStreamWriter2XHandler writer = new XMLStreamWriter2XHandler(xh);
            writer.setConversionController(this);
            ((XMLStreamWriterSource) s).setXMLStreamWriter(writer);
            m_deferred = true;
        }
        else if (m_source instanceof Smart.SmartSAXSource)
        {
            // SAXJob passes the events of the reader's content handler on to the bridge.
            bind((SAX2XHandler) ((Smart.SmartSAXSource) m_source).getContentHandler(), xh);
            ((Smart.SmartSAXSource) m_source).setXMLReader(reader(newReader(), (ContentHandler) this));
            m_deferred = true;
        }
        else if (s instanceof OutputStreamSource)
        {
            m_xhandler = xh;
            m_source.openPipe(this);
            m_deferred = true;
        }
        else
            parse(xh);
    }

    private void bind(SAX2XHandler s2x, XHandler xh)
    {
        s2x.setXHandler(xh);
        s2x.setConversionController(this);
        m_cancel.addListener(s2x);
    }

    private static XMLReader newReader() throws Exception
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newSAXParser().getXMLReader();
    }

    /** Sets handler on reader for content, DTD and lexical events, where the reader takes them. */
    private XMLReader reader(XMLReader reader, ContentHandler handler) throws SAXException
    {
        reader.setContentHandler(handler);
        try
        {
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
        }
        catch (SAXNotRecognizedException e)
        {
            // comments are not passed on by this reader
        }
        if (m_errorHandler != null)
            reader.setErrorHandler(m_errorHandler);
        return reader;
    }

    /** Parses the source, by the XMLReader of a SAXSource that has one, else by the JDK's. */
    private void parse(XHandler xh) throws Exception
    {
        SAX2XHandler s2x = new SAX2XHandler();
        bind(s2x, xh);
        Source s = m_source.getSource();
        XMLReader given = s instanceof SAXSource ? ((SAXSource) s).getXMLReader() : null;
        if (given != null)
        {
            given.setDTDHandler(s2x);
            InputSource is = ((SAXSource) s).getInputSource();
            reader(given, s2x).parse(is != null ? is : new InputSource(s.getSystemId()));
        }
        else
        {
            XMLReader reader = reader(newReader(), s2x);
            reader.setDTDHandler(s2x);
            reader.parse(m_source.getInputSource());
        }
    }

    /** Closes what the run opened itself. */
    private void close() throws IOException
    {
        try
        {
            if (m_source != null)
                m_source.close();
        }
        finally
        {
            m_result.close();
        }
    }

    // IFinishable: the adapter has written all its output.

    public void finished() throws IOException
    {
        if (m_deferred)
            close();
    }

    // IConversionController

    /**
     * The caller has closed the OutputStream of an OutputStreamSource: the XML written to it is
     * parsed into the adapter, once.
     */
    public void bosClosed(IConversionControllerNotifier notifier) throws ConverterException
    {
        if (m_converter.m_kind != 2 || m_parsed)
            return;
        m_parsed = true;
        try
        {
            parse(m_xhandler);
            close();
        }
        catch (Exception e)
        {
            fail(e);
            throw ConverterException.WrapAsConverterException(e);
        }
    }

    public void conversionFinished(IConversionControllerNotifier notifier) throws IOException
    {
        close();
    }

    public void conversionException(IConversionControllerNotifier notifier, Exception e)
    {
        fail(e);
    }
}
