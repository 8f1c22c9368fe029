/*
 * Checks that a conversion gives the same output whatever JAXP Source or Result form carries data
 * in or out. XML outputs are mostly compared after passing through one identity transformer, so
 * that only content counts and serialisation details do not. INI outputs are compared with the
 * text shared with WindowsIniTest. ini() rewrites the input file in the per-test temporary
 * directory before each conversion. Deferred forms are checked only after their producer has
 * finished: the SAXSource, the OutputStreamSource, the stream writer and the content handler.
 */
package com.ellefen.xmlconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ellefen.xmlconverter.exception.ConverterArgumentException;
import com.ellefen.xmlconverter.impl.ConvertFromXMLImpl;
import com.ellefen.xmlconverter.impl.ConvertToXMLImpl;
import com.ellefen.xmlconverter.impl.ConverterFile;
import com.ellefen.xmlconverter.impl.SchemaGenImpl;
import com.ellefen.xmlconverter.interfaces.XHandlerBase;
import com.ellefen.xmlconverter.platform.DOM2XHandler;
import com.ellefen.xmlconverter.platform.StAXFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stax.StAXResult;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** The same conversions through every Source and Result form the front ends take and hand out. */
class SourceResultFormsTest
{
    /**
     * Built with System.lineSeparator(), so the expected INI matches the platform's line ends.
     */
    static final String INI = WindowsIniTest.INI;

    @TempDir
    Path dir;

    private File ini() throws Exception
    {
        File f = dir.resolve("in.ini").toFile();
        // Written as cp1252, the encoding the WinIni converter reads and writes here when no
        // encoding option is given.
        Files.write(f.toPath(), INI.getBytes("cp1252"));
        return f;
    }

    private static Transformer identity() throws Exception
    {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        // Without this the converter's own declaration and the serialiser's could differ and break
        // comparisons that are about content.
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        return t;
    }

    /** Any XML source as text, all serialised alike. */
    private static String text(Source s) throws Exception
    {
        StringWriter w = new StringWriter();
        identity().transform(s, new StreamResult(w));
        return w.toString();
    }

    /** The XML as bytes, as a StreamResult gets it. */
    private String streamXml() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Decoded as UTF-8, the encoding WindowsIniTest finds declared on this output.
        new ConvertToXMLImpl("WinIni", null).convert(new StreamSource(ini()), new StreamResult(out));
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void everyXmlFormGivesTheSameXml() throws Exception
    {
        // The raw stream output is itself passed through text(), so it is in the same serialised
        // form as the outputs it is compared with.
        String expected = text(new StreamSource(new StringReader(streamXml())));
        // One converter is reused for every Result form; each call still gets its own freshly
        // written source file.
        ConvertToXMLImpl conv = new ConvertToXMLImpl("WinIni", new Configuration());

        // The TransformerHandler turns the converter's SAX events back into text; its declaration
        // is omitted to match expected.
        TransformerHandler th = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
        th.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter sax = new StringWriter();
        th.setResult(new StreamResult(sax));
        conv.convert(new StreamSource(ini()), new SAXResult(th));
        assertEquals(expected, sax.toString(), "SAXResult");

        DOMResult dom = new DOMResult();
        conv.convert(new StreamSource(ini()), dom);
        assertEquals(expected, text(new DOMSource(dom.getNode())), "DOMResult");

        // getXMLStreamReader lets the identity transformer pull the events instead of having them
        // pushed.
        assertEquals(expected, text(new StAXSource(conv.getXMLStreamReader(new StreamSource(ini())))), "XMLStreamReader");
        assertEquals(expected, text(conv.getSAXSource(new StreamSource(ini()))), "getSAXSource");

        InputStreamResult in = new InputStreamResult();
        conv.convert(new StreamSource(ini()), in);
        // Compared with the raw bytes, declaration included, not with the text() form, so the
        // stream must carry exactly what a StreamResult gets.
        assertEquals(streamXml(), new String(in.getInputStream().readAllBytes(), StandardCharsets.UTF_8), "InputStreamResult");
    }

    @Test
    void aFailedDeferredConversionGoesToTheErrorHandler() throws Exception
    {
        // The file does not exist, yet building the SAXSource must not fail; the conversion only
        // runs when the reader parses.
        SAXSource src = new ConvertToXMLImpl("WinIni", null).getSAXSource(new StreamSource(dir.resolve("none.ini").toFile()));
        List<SAXParseException> errors = new ArrayList<>();
        XMLReader reader = src.getXMLReader();
        reader.setErrorHandler(new DefaultHandler()
        {
            @Override
            public void fatalError(SAXParseException e)
            {
                errors.add(e);
            }
        });
        reader.setContentHandler(new DefaultHandler());
        // The InputSource passed in is empty: the reader converts the source it was built for. The
        // test expects parse to throw, and to report exactly one fatal error to the handler first.
        assertThrows(Exception.class, () -> reader.parse(new InputSource()));
        assertEquals(1, errors.size());
    }

    /**
     * A fresh converter with no configuration for each call, so no state carries over between
     * Source forms.
     */
    private String iniFrom(Source xml) throws Exception
    {
        StringWriter w = new StringWriter();
        new ConvertFromXMLImpl("WinIni", null).convert(xml, new StreamResult(w));
        return w.toString();
    }

    @Test
    void everyXmlFormGivesTheSameIni() throws Exception
    {
        String xml = streamXml();
        ConvertToXMLImpl to = new ConvertToXMLImpl("WinIni", null);
        // The converter's own SAXSource is chained straight into the reverse converter, without
        // any XML text in between.
        assertEquals(INI, iniFrom(to.getSAXSource(new StreamSource(ini()))), "SAXSource with its reader");
        // A SAXSource with no XMLReader set, so the reverse converter has to supply its own
        // parser.
        assertEquals(INI, iniFrom(new SAXSource(new InputSource(new StringReader(xml)))), "SAXSource");
        DOMResult dom = new DOMResult();
        identity().transform(new StreamSource(new StringReader(xml)), dom);
        assertEquals(INI, iniFrom(new DOMSource(dom.getNode())), "DOMSource");

        ConvertFromXMLImpl from = new ConvertFromXMLImpl("WinIni", null);
        StringWriter w = new StringWriter();
        // The stream writer needs no explicit close: the assertion expects the INI to be complete
        // once the transform returns.
        identity().transform(new StreamSource(new StringReader(xml)), new StAXResult(from.getXMLStreamWriter(new StreamResult(w))));
        assertEquals(INI, w.toString(), "XMLStreamWriter");

        w = new StringWriter();
        identity().transform(new StreamSource(new StringReader(xml)), new SAXResult(from.getContentHandler(new StreamResult(w))));
        assertEquals(INI, w.toString(), "getContentHandler");

        File back = dir.resolve("back.ini").toFile();
        OutputStreamSource out = new OutputStreamSource();
        // convert is called before any XML exists. The INI must be in back.ini once the stream is
        // closed at the end of the try block.
        from.convert(out, new StreamResult(back));
        try (OutputStream os = out.getOutputStream())
        {
            os.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(INI, new String(Files.readAllBytes(back.toPath()), "cp1252"), "OutputStreamSource");
    }

    @Test
    void aDomSourceGivesItsNodeAndPrefixScopes() throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness makes xmlns:p arrive as a prefix mapping rather than as a plain
        // attribute.
        dbf.setNamespaceAware(true);
        // The markup has no whitespace between elements, so the first child of r is the first ini
        // element.
        Node first = dbf.newDocumentBuilder().parse(new InputSource(new StringReader("<r><ini xmlns:p=\"urn:p\">"
            + "<key name=\"a\">1</key></ini><ini><key name=\"b\">2</key></ini></r>"))).getDocumentElement().getFirstChild();
        // Only the given node is converted: key b in the sibling ini is absent from the output.
        assertEquals("a=1" + System.lineSeparator(), iniFrom(new DOMSource(first)));

        StringBuilder events = new StringBuilder();
        DOM2XHandler d2x = new DOM2XHandler(first);
        d2x.setXHandler(new XHandlerBase()
        {
            public void startPrefixMapping(String pre, String uri) { events.append("+" + pre); }
            public void endPrefixMapping(String pre) { events.append("-" + pre); }
            public void startElement(String uri, String local, String name, Attributes atts) { events.append("<" + name); }
            public void endElement(String uri, String local, String name) { events.append("/" + name); }
        });
        d2x.runToEnd();
        // The mapping for p opens before ini and closes after its end tag, and the walk stops at
        // the end of the given node.
        assertEquals("+p<ini<key/key/ini-p", events.toString());
    }

    @Test
    void anInputSourceOfCharactersOrASystemIdGivesAStreamReader() throws Exception
    {
        File xml = dir.resolve("a.xml").toFile();
        Files.writeString(xml.toPath(), "<a/>");
        // One source carries characters, the other only a system id naming the file.
        for (InputSource is : new InputSource[] { new InputSource(new StringReader("<a/>")), new InputSource(xml.toURI().toString()) })
        {
            XMLStreamReader r = StAXFactory.createXMLStreamReader(is);
            r.nextTag();
            assertEquals("a", r.getLocalName());
        }
    }

    @Test
    void schemaThroughSaxAndStax() throws Exception
    {
        SchemaGenImpl gen = new SchemaGenImpl("WinIni", null);
        StringWriter xsd = new StringWriter();
        gen.getSchema(new StreamResult(xsd));
        String expected = text(new StreamSource(new StringReader(xsd.toString())));
        // getSAXSource and getXMLStreamReader take no argument, since the WinIni schema is made
        // without a source document.
        assertEquals(expected, text(gen.getSAXSource()));
        assertEquals(expected, text(new StAXSource(gen.getXMLStreamReader())));
    }

    @Test
    void converterFileReadsAndWritesTheFileOfAnAdapterUrl() throws Exception
    {
        String path = ini().getAbsolutePath();
        // The adapter URL is split at its last '!': "WinIni" names the configuration and the path
        // after it is the INI file read.
        byte[] xml = new ConverterFile("WinIni!" + path, null).getInputStream().readAllBytes();
        assertEquals(streamXml(), new String(xml, StandardCharsets.UTF_8));

        // A configuration document by URL: the .ini written in UTF-8.
        File conf = dir.resolve("conf.xml").toFile();
        // conf.toURI() begins with a scheme followed by '/', so AdapterUrl treats the part before
        // '!' as a configuration document, not a name.
        Files.writeString(conf.toPath(), "<configuration adapter=\"WinIni\" encoding=\"UTF-8\"/>");
        File out = dir.resolve("out.ini").toFile();
        try (OutputStream os = new ConverterFile(conf.toURI() + "!" + out.getAbsolutePath(), null).getOutputStream())
        {
            os.write("<ini><key name=\"k\">\u00e9</key></ini>".getBytes(StandardCharsets.UTF_8));
        }
        // The é arrives as UTF-8, showing that the document's encoding attribute replaced the
        // cp1252 default.
        assertEquals("k=\u00e9" + System.lineSeparator(), Files.readString(out.toPath(), StandardCharsets.UTF_8));

        // Without '!' the URL has no file part, which ConverterFile refuses.
        assertThrows(ConverterArgumentException.class, () -> new ConverterFile("WinIni", null));
    }
}
