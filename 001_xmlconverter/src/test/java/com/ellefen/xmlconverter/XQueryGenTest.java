/*
 * Checks that the XQuery generated for the WinIni format rebuilds the XML that the WinIni
 * converter makes from an INI text when Saxon runs it over that XML. It also checks that the CSV
 * generator, when given a source, refuses it with ConverterArgumentException.
 */
package com.ellefen.xmlconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ellefen.xmlconverter.exception.ConverterArgumentException;
import com.ellefen.xmlconverter.impl.ConvertToXMLImpl;
import com.ellefen.xmlconverter.impl.XQueryGenImpl;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XQueryEvaluator;

import org.junit.jupiter.api.Test;

class XQueryGenTest
{
    @Test
    void winIniXQueryRebuildsTheXmlOfAnIniFile() throws Exception
    {
        String n = System.lineSeparator();
        StringWriter xml = new StringWriter();
        // The INI text holds an ampersand, a backslash, an empty value and a section with no keys,
        // so the query must reproduce escaping and empty content, not just plain pairs.
        new ConvertToXMLImpl("WinIni", new Configuration()).convert(
            new StreamSource(new StringReader("[main]" + n + "name=A & B" + n + "path=C:\\x" + n + "[other]" + n + "k=" + n + "[empty]" + n)),
            new StreamResult(xml));
        // Only the part from <ini> on is compared, because the serializer below omits the XML
        // declaration.
        String expected = xml.toString().substring(xml.toString().indexOf("<ini>"));

        XQueryGenImpl gen = new XQueryGenImpl("WinIni", new Configuration());
        // False means the query is generated without a sample input, which is why the one-argument
        // getXQuery is used.
        assertFalse(gen.requiresSource());
        StringWriter query = new StringWriter();
        gen.getXQuery(new StreamResult(query));

        Processor saxon = new Processor(false);
        XQueryEvaluator eval = saxon.newXQueryCompiler().compile(query.toString()).load();
        // The generated query reads its input through an external variable named input, so the
        // converted document is bound to that name.
        eval.setExternalVariable(new QName("input"),
            saxon.newDocumentBuilder().build(new StreamSource(new StringReader(xml.toString()))));
        StringWriter out = new StringWriter();
        Serializer serializer = saxon.newSerializer(out);
        serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
        eval.run(serializer);
        // The query text is the failure message, so a mismatch shows the query that produced it.
        assertEquals(expected, out.toString(), query.toString());

        assertThrows(ConverterArgumentException.class,
            () -> new XQueryGenImpl("CSV", new Configuration()).getXQuery(new StreamSource(new StringReader("a,b")), new StreamResult(new StringWriter())));
    }
}
