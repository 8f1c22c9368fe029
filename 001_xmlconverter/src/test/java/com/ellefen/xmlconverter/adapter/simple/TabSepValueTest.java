/*
 * Converts CSV and TSV text to XML and back, checking quoting, escaping, how separators collapse,
 * and the options that rename elements and change how fields are written. Each conversion goes
 * through the two static helpers, which build a fresh converter from a config string such as
 * "CSV:first=yes:double=yes".
 */
package com.ellefen.xmlconverter.adapter.simple;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.impl.ConvertFromXMLImpl;
import com.ellefen.xmlconverter.impl.ConvertToXMLImpl;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

class TabSepValueTest
{
    /**
     * Rows written from XML end with the platform line separator, so expected texts are built with
     * it.
     */
    static final String EOL = System.lineSeparator();

    static String toXml(String config, String text) throws Exception
    {
        StringWriter out = new StringWriter();
        new ConvertToXMLImpl(config, new Configuration()).convert(new StreamSource(new StringReader(text)), new StreamResult(out));
        // The leading XML declaration is removed so that results can be compared with the bare
        // table markup.
        return out.toString().replaceFirst("^<\\?xml version=\"1.0\"\\?>", "");
    }

    static String fromXml(String config, String xml) throws Exception
    {
        StringWriter out = new StringWriter();
        new ConvertFromXMLImpl(config, new Configuration()).convert(new StreamSource(new StringReader(xml)), new StreamResult(out));
        return out.toString();
    }

    /**
     * Mixes CRLF and LF row ends, backslash-escaped quotes, a single-quoted value with a doubled
     * single quote, a doubled double quote and a line break inside a quoted field, and an empty
     * last field.
     */
    static final String CSV = "name,note,size\r\n\"Smith, John\",\"say \\\"hi\\\"\",12\n'O''Brien',\"a\"\"b\nc\",\n";
    /**
     * The empty trailing field of the second row becomes the empty element <size/>.
     */
    static final String CSV_XML = "<table><row><name>Smith, John</name><note>say \"hi\"</note><size>12</size></row>"
        + "<row><name>O'Brien</name><note>a\"b\nc</note><size/></row></table>";

    @Test
    void csvToXml() throws Exception
    {
        assertEquals(CSV_XML, toXml("CSV:first=yes:double=yes", CSV));
    }

    @Test
    void xmlToCsvGivesTheSameValues() throws Exception
    {
        String csv = fromXml("CSV:first=yes:double=yes", CSV_XML);
        // With double=yes, quotes are written doubled, only fields that need quoting are quoted,
        // and O'Brien comes back in double quotes.
        assertEquals("name,note,size" + EOL + "\"Smith, John\",\"say \"\"hi\"\"\",12" + EOL
            + "\"O'Brien\",\"a\"\"b\nc\"," + EOL, csv);
        // Reading the written CSV again gives the original XML, so no value is lost on the round
        // trip.
        assertEquals(CSV_XML, toXml("CSV:first=yes:double=yes", csv));
        // without double, quotes are escaped
        assertEquals("x" + EOL + "\"a\\\"b\\\\c\"" + EOL, fromXml("CSV:first=yes", "<t><r><x>a\"b\\c</x></r></t>"));
    }

    @Test
    void tsvCollapsesSeparatorsBothWays() throws Exception
    {
        // The header "a b" becomes the element a_b, the blank line is skipped, the two tabs
        // between 1 and 2 count as one separator, and "" yields an empty field.
        String xml = toXml("TSV", "a b\tc\n\n1\t\t2\n\"\"\t3");
        assertEquals("<table><row><a_b>1</a_b><c>2</c></row><row><a_b/><c>3</c></row></table>", xml);
        // Writing back gives an empty value as "" so that the field survives the collapsing of
        // separators.
        assertEquals("a_b\tc" + EOL + "1\t2" + EOL + "\"\"\t3" + EOL, fromXml("TSV", xml));
    }

    @Test
    void optionsNameElementsAndShapeFields() throws Exception
    {
        // An empty quotes option turns quoting off so the backslash escapes the comma, root and
        // row rename the elements, and without first=yes each field is named field.
        assertEquals("<list><item><field>x,y</field><field>1.5</field></item></list>",
            toXml("CSV:root=list:row=item:quotes=", "x\\,y,1.5"));
        String xml = "<list><item><a>x,y</a><b>1.5</b><c>n</c></item></list>";
        // With number=yes the numeric field is written bare while the text fields are quoted.
        assertEquals("\"x,y\",1.5,\"n\"" + EOL, fromXml("CSV:number=yes", xml));
        // With quoting off and sep=;, the output is separated by semicolons and the comma inside a
        // value is still escaped with a backslash.
        assertEquals("x\\,y;1.5;n" + EOL, fromXml("CSV:quotes=:sep=;,", xml));
    }
}
