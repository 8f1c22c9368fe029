package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.InputStreamResult;
import com.ellefen.xmlconverter.OutputStreamSource;
import com.ellefen.xmlconverter.exception.ConverterArgumentException;
import com.ellefen.xmlconverter.interfaces.IConversionController;
import com.ellefen.xmlconverter.interfaces.IDispatchable;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Wraps the Source and Result a conversion is given, so the engine reads and writes them the same
 * way whatever their form, and closes what it opened itself.
 */
public class Smart
{
    private Smart() {}

    /**
     * @return the wrapper for source, or null for a null source
     */
    public static SmartSource wrap(Source source)
    {
        if (source == null)
            return null;
        if (source instanceof SAXSource && ((SAXSource) source).getXMLReader() == null
            && ((SAXSource) source).getInputSource() == null)
            return new SmartSAXSource(source);
        return new SmartSource(source);
    }

    public static SmartResult wrap(Result result)
    {
        if (result == null)
            return null;
        return new SmartResult(result);
    }

    /**
     * A file name or a URI, as system ids come.
     */
    static InputStream openInput(String systemId) throws IOException
    {
        URI uri = toUri(systemId);
        if (uri == null)
            return new FileInputStream(systemId);
        if ("file".equals(uri.getScheme()))
            return new FileInputStream(new File(uri));
        return uri.toURL().openStream();
    }

    static OutputStream openOutput(String systemId) throws IOException
    {
        URI uri = toUri(systemId);
        if (uri == null)
            return new FileOutputStream(systemId);
        if ("file".equals(uri.getScheme()))
            return new FileOutputStream(new File(uri));
        throw new IOException(Translate.format("convImpl.Form", systemId));
    }

    /** @return the URI, or null when systemId is a plain file name */
    private static URI toUri(String systemId)
    {
        try
        {
            URI uri = new URI(systemId);
            // A one-letter scheme is a drive letter.
            if (uri.getScheme() != null && uri.getScheme().length() > 1)
                return uri;
        }
        catch (URISyntaxException e)
        {
        }
        return null;
    }

    /**
     * A source: the stream or reader it holds, or the file its system id names.
     */
    public static class SmartSource
    {
        protected final Source m_source;
        private InputStream m_opened;
        private SmartByteBuffer m_pipe;

        SmartSource(Source source)
        {
            m_source = source;
        }

        public Source getSource()
        {
            return m_source;
        }

        /**
         * @return the character stream of a stream source, or null
         */
        public Reader getReader()
        {
            if (m_source instanceof StreamSource)
                return ((StreamSource) m_source).getReader();
            if (m_source instanceof SAXSource && ((SAXSource) m_source).getInputSource() != null)
                return ((SAXSource) m_source).getInputSource().getCharacterStream();
            return null;
        }

        /**
         * @return the byte stream of the source, opening its system id when it holds no stream
         */
        public InputStream getInputStream() throws IOException, ConverterArgumentException
        {
            InputStream in = null;
            String systemId = m_source.getSystemId();
            if (m_source instanceof StreamSource)
                in = ((StreamSource) m_source).getInputStream();
            else if (m_pipe != null)
                return m_pipe.getInputStream();
            else if (m_source instanceof SAXSource && ((SAXSource) m_source).getInputSource() != null)
            {
                in = ((SAXSource) m_source).getInputSource().getByteStream();
                if (systemId == null)
                    systemId = ((SAXSource) m_source).getInputSource().getSystemId();
            }
            else
                throw new ConverterArgumentException(Translate.format("convImpl.Form", m_source.getClass().getName()));
            if (in == null && m_opened == null && systemId != null)
                m_opened = openInput(systemId);
            return in != null ? in : m_opened;
        }

        /**
         * Fills an empty OutputStreamSource with the writing end of a byte pipe; what is written
         * is read back through getInputStream once the stream is closed, and the close is told to
         * the controller (bosClosed).
         */
        public void openPipe(IConversionController controller)
        {
            m_pipe = new SmartByteBuffer(new IDispatchable()
            {
                public void runToEnd()
                {
                }

                // The bytes come from the caller, not from a producer stepped here.
                public boolean next()
                {
                    return false;
                }
            });
            m_pipe.setConversionController(controller);
            ((OutputStreamSource) m_source).setOutputStream(m_pipe.getOutputStream());
        }

        /**
         * The source as a SAX InputSource, for parsing it as XML.
         */
        public InputSource getInputSource() throws IOException, ConverterArgumentException
        {
            InputSource is = new InputSource();
            Reader r = getReader();
            if (r != null)
                is.setCharacterStream(r);
            else
                is.setByteStream(getInputStream());
            is.setSystemId(m_source.getSystemId());
            return is;
        }

        /**
         * Closes what this wrapper opened; streams given by the caller stay open.
         */
        public void close() throws IOException
        {
            if (m_opened != null)
            {
                InputStream in = m_opened;
                m_opened = null;
                in.close();
            }
        }
    }

    /**
     * An empty SAXSource: the conversion installs the XMLReader whose content handler feeds the
     * adapter; the events go on through getContentHandler(), bound to the adapter's XHandler by
     * the conversion.
     */
    public static class SmartSAXSource extends SmartSource
    {
        private final SAX2XHandler m_contentHandler = new SAX2XHandler();

        SmartSAXSource(Source source)
        {
            super(source);
        }

        public ContentHandler getContentHandler()
        {
            return m_contentHandler;
        }

        public void setXMLReader(XMLReader reader)
        {
            ((SAXSource) m_source).setXMLReader(reader);
        }
    }

    /**
     * A result: the stream or writer it holds, or the file its system id names.
     */
    public static class SmartResult
    {
        private final Result m_result;
        private OutputStream m_opened;

        SmartResult(Result result)
        {
            m_result = result;
        }

        public Result getResult()
        {
            return m_result;
        }

        /**
         * @return the character stream of a stream result, or null
         */
        public Writer getWriter()
        {
            if (m_result instanceof StreamResult)
                return ((StreamResult) m_result).getWriter();
            return null;
        }

        /**
         * @return the byte stream of the result, opening its system id when it holds no stream
         */
        public OutputStream getOutputStream() throws IOException, ConverterArgumentException
        {
            if (!(m_result instanceof StreamResult))
                throw new ConverterArgumentException(Translate.format("convImpl.Form", m_result.getClass().getName()));
            OutputStream out = ((StreamResult) m_result).getOutputStream();
            if (out == null && m_opened == null && m_result.getSystemId() != null)
                m_opened = openOutput(m_result.getSystemId());
            return out != null ? out : m_opened;
        }

        /**
         * Fills an empty InputStreamResult with the reading end of a byte pipe: reading steps
         * runner, which writes to the returned writing end.
         */
        public OutputStream openPipe(IDispatchable runner, IConversionController controller)
        {
            SmartByteBuffer pipe = new SmartByteBuffer(runner);
            pipe.setConversionController(controller);
            ((InputStreamResult) m_result).setInputStream(pipe.getInputStream());
            return pipe.getOutputStream();
        }

        /**
         * Closes what this wrapper opened; streams given by the caller stay open.
         */
        public void close() throws IOException
        {
            if (m_opened != null)
            {
                OutputStream out = m_opened;
                m_opened = null;
                out.close();
            }
        }
    }
}
