package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.IConversionController;
import com.ellefen.xmlconverter.interfaces.IConversionControllerNotifier;
import com.ellefen.xmlconverter.interfaces.IConverterStarter;
import com.ellefen.xmlconverter.interfaces.IFinishable;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.ExceptionListenerQueue;
import com.ellefen.xmlconverter.platform.SAX2XHandler;
import com.ellefen.xmlconverter.platform.Smart;
import com.ellefen.xmlconverter.platform.XMLTextWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.ErrorListener;

import org.xml.sax.ErrorHandler;
import org.xml.sax.XMLReader;

/**
 * One conversion: binds the adapter to the source and result and runs it to the end.
 */
public class Job implements IConversionController, IFinishable
{
    protected final ConverterImpl       m_converter;
    protected final Smart.SmartSource   m_source;
    protected final Smart.SmartResult   m_result;
    protected final AdapterBase         m_adapter;
    protected final Configuration       m_configuration;
    protected final ErrorHandler        m_errorHandler;
    protected final ErrorListener       m_errorListener;
    protected final JobStatus           m_status = new JobStatus();
    /** parts of the run told when it fails */
    protected final ExceptionListenerQueue m_cancel = new ExceptionListenerQueue();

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

    public JobStatus getStatus()
    {
        return m_status;
    }

    /**
     * Runs the conversion to its end; a failure is thrown as a ConverterException.
     */
    public void run() throws ConverterException
    {
        try
        {
            switch (m_converter.m_kind)
            {
            case 1:
                toXml();
                break;
            case 2:
                fromXml();
                break;
            default:
                toSchema();
                break;
            }
            m_status.setFinished();
        }
        catch (Exception e)
        {
            fail(e);
            throw ConverterException.WrapAsConverterException(e);
        }
        finally
        {
            try
            {
                close();
            }
            catch (IOException e)
            {
                fail(e);
                throw ConverterException.WrapAsConverterException(e);
            }
        }
    }

    private void fail(Exception e)
    {
        m_status.setException(e);
        m_cancel.sendException(e);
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

    /** XML out: text to the result's writer, or UTF-8 to its bytes. */
    private XWriter xmlResult() throws Exception
    {
        Writer w = m_result.getWriter();
        String encoding = null;
        if (w == null)
        {
            encoding = "UTF-8";
            w = new BufferedWriter(new OutputStreamWriter(m_result.getOutputStream(), encoding));
        }
        XWriter xw = new XMLTextWriter(w, encoding);
        m_adapter.setXWriter(xw, w);
        return xw;
    }

    private void toXml() throws Exception
    {
        nativeSource();
        XWriter xw = xmlResult();
        m_adapter.startToXml();
        m_adapter.runToEnd();
        xw.endStream();
    }

    /** Schema (kind 3) or XQuery (kind 4): the converter starts the adapter. */
    private void toSchema() throws Exception
    {
        if (m_source != null)
            nativeSource();
        XWriter xw = xmlResult();
        ((IConverterStarter) m_converter).initTo(m_adapter);
        m_adapter.runToEnd();
        // The XQuery is text: no XML declaration after it.
        if (m_converter.m_kind == 4)
            xw.flush();
        else
            xw.endStream();
    }

    /** XML in: parsed into the adapter's XHandler, which writes the native result. */
    private void fromXml() throws Exception
    {
        Writer w = m_result.getWriter();
        if (w != null)
            m_adapter.setResult(w);
        else
            m_adapter.setResult(m_result.getOutputStream());
        SAX2XHandler s2x = new SAX2XHandler(m_adapter.getXHandler());
        s2x.setConversionController(this);
        m_cancel.addListener(s2x);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(s2x);
        reader.setDTDHandler(s2x);
        reader.setProperty("http://xml.org/sax/properties/lexical-handler", s2x);
        if (m_errorHandler != null)
            reader.setErrorHandler(m_errorHandler);
        reader.parse(m_source.getInputSource());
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
        m_status.setFinished();
    }

    // IConversionController

    public void bosClosed(IConversionControllerNotifier notifier) throws ConverterException
    {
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
