/*
 * Tests the WinIni adapter in both directions and its schema, using one INI text that covers a
 * comment, a key before any section, blank lines, characters XML must escape, a backslash and an
 * empty value. toXml writes the text as cp1252 into the temporary directory and converts it to
 * out.xml. The round-trip tests then convert that file back and expect the original bytes. Other
 * tests cover byte order marks, an encoding option given after the adapter name, and refused
 * configurations.
 */
package com.ellefen.xmlconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.xmlconverter.exception.ConverterArgumentException;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.impl.ConvertFromXMLImpl;
import com.ellefen.xmlconverter.impl.ConvertToXMLImpl;
import com.ellefen.xmlconverter.impl.SchemaGenImpl;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowsIniTest
{
    /**
     * The converter is expected to write the platform line separator, since the round trip
     * compares bytes.
     */
    static final String EOL = System.lineSeparator();
    static final String INI = ";settings" + EOL + "top=1" + EOL + EOL + "[main]" + EOL
        + "name=A & B <c>" + EOL + "path=C:\\x" + EOL + EOL + "[other]" + EOL + "k=" + EOL;

    @TempDir
    Path dir;

    /**
     * Each call overwrites in.ini and out.xml, so a returned File is only valid until the next
     * call.
     */
    private File toXml(String text) throws Exception
    {
        File ini = dir.resolve("in.ini").toFile();
        Files.write(ini.toPath(), text.getBytes("cp1252"));
        File xml = dir.resolve("out.xml").toFile();
        new ConvertToXMLImpl("WinIni", new Configuration()).convert(new StreamSource(ini), new StreamResult(xml));
        return xml;
    }

    @Test
    void iniToXml() throws Exception
    {
        String xml = Files.readString(toXml(INI).toPath(), StandardCharsets.UTF_8);
        // The XML is declared UTF-8 even though the INI was read as cp1252.
        assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"), xml);
        // Blank lines leave no trace, the comment loses its ';', and k= becomes an empty key
        // element; the XML output has no indentation.
        assertTrue(xml.endsWith("<ini><!--settings--><key name=\"top\">1</key>"
            + "<section name=\"main\"><key name=\"name\">A &amp; B &lt;c&gt;</key><key name=\"path\">C:\\x</key></section>"
            + "<section name=\"other\"><key name=\"k\"/></section></ini>"), xml);
    }

    @Test
    void xmlToIniGivesTheSameText() throws Exception
    {
        File back = dir.resolve("back.ini").toFile();
        new ConvertFromXMLImpl("WinIni", new Configuration()).convert(new StreamSource(toXml(INI)), new StreamResult(back));
        assertEquals(INI, new String(Files.readAllBytes(back.toPath()), "cp1252"));
    }

    @Test
    void dashesInACommentStayWellFormed() throws Exception
    {
        File back = dir.resolve("back.ini").toFile();
        // A comment cannot hold "--" or end with '-' in XML. So ";--- a -" comes back as ";- - - a
        // - ", with a space after each dash.
        new ConvertFromXMLImpl("WinIni", new Configuration()).convert(new StreamSource(toXml(";--- a -" + EOL + "[s]" + EOL)), new StreamResult(back));
        assertEquals(";- - - a - " + EOL + "[s]" + EOL, new String(Files.readAllBytes(back.toPath()), "cp1252"));
    }

    @Test
    void encodingOptionAppliesToTheNativeSide() throws Exception
    {
        // € is outside ISO-8859-1, so the UTF-8 file proves that the encoding option after ':' was
        // applied.
        String xml = "<ini><section name=\"s\"><key name=\"k\">\u00e9\u20ac</key></section></ini>";
        File back = dir.resolve("utf.ini").toFile();
        new ConvertFromXMLImpl("WinIni:encoding=UTF-8", null).convert(new StreamSource(new StringReader(xml)), new StreamResult(back));
        assertEquals("[s]" + EOL + "k=\u00e9\u20ac" + EOL, Files.readString(back.toPath(), StandardCharsets.UTF_8));
    }

    @Test
    void schemaValidatesTheXml() throws Exception
    {
        SchemaGenImpl gen = new SchemaGenImpl("WinIni", new Configuration());
        // WinIni's schema is fixed, so no source document is needed to generate it.
        assertTrue(!gen.requiresSource());
        StringWriter xsd = new StringWriter();
        gen.getSchema(new StreamResult(xsd));
        // The schema writes its elements with the xs prefix.
        assertTrue(xsd.toString().contains("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"), xsd.toString());
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
            .newSchema(new StreamSource(new StringReader(xsd.toString())))
            .newValidator().validate(new StreamSource(toXml(INI)));
    }

    @Test
    void aByteOrderMarkChoosesTheEncoding() throws Exception
    {
        String expected = Files.readString(toXml(INI).toPath(), StandardCharsets.UTF_8);
        for (String cs : new String[] { "UTF-32LE", "UTF-32BE", "UTF-16LE", "UTF-8" })
        {
            File ini = dir.resolve("in.ini").toFile();
            Files.write(ini.toPath(), ("\ufeff" + INI).getBytes(cs));
            File xml = dir.resolve("out.xml").toFile();
            new ConvertToXMLImpl("WinIni", new Configuration()).convert(new StreamSource(ini), new StreamResult(xml));
            assertEquals(expected, Files.readString(xml.toPath(), StandardCharsets.UTF_8), cs);
        }
    }

    @Test
    void badConfigurationsAreRefused()
    {
        assertThrows(ConverterArgumentException.class, () -> new ConvertToXMLImpl("NoSuch", new Configuration()));
        // The adapter name is known here, but it refuses the sep option.
        assertThrows(ConverterArgumentException.class, () -> new ConvertToXMLImpl("WinIni:sep=;", new Configuration()));
        // The lambda covers both construction and getSchema, so either step may be the one that
        // throws.
        assertThrows(ConverterException.class, () -> new SchemaGenImpl("CSV", new Configuration()).getSchema(new StreamResult(new StringWriter())));
    }
}
