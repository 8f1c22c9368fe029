package com.ellefen.xmlconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ellefen.xmlconverter.exception.ConverterArgumentException;
import com.ellefen.xmlconverter.exception.InvalidFormatException;
import com.ellefen.xmlconverter.impl.ConvertToXMLImpl;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

class FlatTest
{
    /** Converts ISO-8859-1 text laid out by the regions of a configuration document. */
    private static String toXml(String regions, String input) throws Exception
    {
        String conf = "<configuration adapter='Flat' root='f'>" + regions + "</configuration>";
        StringWriter out = new StringWriter();
        new ConvertToXMLImpl(new StreamSource(new StringReader(conf)), new Configuration())
            .convert(new StreamSource(new ByteArrayInputStream(input.getBytes("ISO-8859-1"))), new StreamResult(out));
        return out.toString().substring(out.toString().indexOf("?>") + 2);
    }

    @Test
    void fixedThenQuotedLinesThenIgnoredTrailer() throws Exception
    {
        String xml = toXml("<region kind='fixed' name='head' records='2' eol='&#10;'><row name='rec'>"
            + "<field name='id' type='number' width='4' attribute='yes'/>"
            + "<field name='amount' type='number' width='7' scale='-2'/>"
            + "<field name='packed' type='BCD' width='2' packed='yes' arch='NBCD Signed'/>"
            + "<field name='day' type='date' width='8'/><field name='ok' type='boolean'/></row></region>"
            + "<region kind='lines' name='items' records='3' eol='&#10;' sep=',' quotes='\"' twice='yes' first='yes'>"
            + "<row name='item'><field/><field type='number'/><field/></row></region><region kind='ignore'/>",
            "0042  12345\u0012\u003D20240229Y\n0043   -500\u0000\u001C19991231N\n"
            + "Name,Qty,\"Note\"\n\"Smith, J\",3,\"say \"\"hi\"\"\"\nLee,1.5,\nTRAILER 2\n");
        assertEquals("<f><head><rec id=\"42\"><amount>123.45</amount><packed>-123</packed><day>2024-02-29</day><ok>true</ok></rec>"
            + "<rec id=\"43\"><amount>-5.00</amount><packed>1</packed><day>1999-12-31</day><ok>false</ok></rec></head>"
            + "<items><item><Name>Smith, J</Name><Qty>3</Qty><Note>say \"hi\"</Note></item>"
            + "<item><Name>Lee</Name><Qty>1.5</Qty><Note/></item></items></f>", xml);
    }

    @Test
    void dayOfYearEndsOfMonthAndMeridiemNextToTheMinutes() throws Exception
    {
        String xml = toXml("<region kind='lines' eol='&#10;' sep=';'><row>"
            + "<field name='a' type='date' order='YJ'/><field name='b' type='date' order='YJ'/>"
            + "<field name='c' type='date' order='YJ'/><field name='t' type='time'/><field name='u' type='time'/></row></region>",
            "2003/031;2003/090;2004/366;1:05PM;0105PM\n");
        assertEquals("<f><region><row><a>2003-01-31</a><b>2003-03-31</b><c>2004-12-31</c>"
            + "<t>130500</t><u>130500</u></row></region></f>", xml);
    }

    @Test
    void fixedWidthRecordsSkipIgnoreAndSelectRows() throws Exception
    {
        String xml = toXml("<region kind='fixed' name='r' width='3' skip='1' ignore='#' offset='at'>"
            + "<row name='a' pattern='A'><field width='1'/><field name='v' type='number'/></row>"
            + "<row name='b'><field width='1'/><field name='v'/></row></region>", "XXXA12#zzB34");
        assertEquals("<f><r><a at=\"3\"><v>12</v></a><b at=\"9\"><v>34</v></b></r></f>", xml);
    }

    @Test
    void binaryNumbers() throws Exception
    {
        String xml = toXml("<region kind='fixed' width='31'><row>"
            + "<field name='b' type='byte' width='1' signed='yes'/><field name='s' type='short' width='2' signed='yes'/>"
            + "<field name='i' type='integer' width='4' endian='little' scale='3'/>"
            + "<field name='l' type='long' width='8'/><field name='d' type='decimal'/></row></region>",
            "\u00c8\u00ff\u00fe\u0001\0\0\0\u0080\0\0\0\0\0\0\0\u0039\u0030\0\0\0\0\0\0\0\0\0\0\0\0\u0002\u0080");
        assertEquals("<f><region><row><b>-56</b><s>-2</s><i>1000</i><l>9223372036854775808</l><d>-123.45</d></row></region></f>", xml);
    }

    @Test
    void decimalHoldingTextIsRefused()
    {
        assertThrows(InvalidFormatException.class, () -> toXml("<region kind='lines'><row>"
            + "<field name='d' type='decimal'/></row></region>", "no number at all here"));
        assertThrows(ConverterArgumentException.class, () -> new ConvertToXMLImpl("Flat", new Configuration())
            .convert(new StreamSource(new StringReader("x")), new StreamResult(new StringWriter())));
    }

    @Test
    void datesAndTimes() throws Exception
    {
        String xml = toXml("<region kind='lines' eol='&#10;' sep=';'><row>"
            + "<field name='d' type='date' order='DMY'/><field name='j' type='date' order='YJ'/>"
            + "<field name='t' type='time'/><field name='dt' type='date-time'/></row></region>",
            "4th F\u00e9vrier 2004;2004/060;1:05:30 PM;2003-07-04 13:05:30.25\n");
        assertEquals("<f><region><row><d>2004-02-04</d><j>2004-02-29</j><t>130530</t>"
            + "<dt>2003-07-04T13:05:30.25</dt></row></region></f>", xml);
    }

    @Test
    void textFields() throws Exception
    {
        String xml = toXml("<region kind='lines' sep='|' escape='\\' toss=' '><row>"
            + "<field name='s' type='string' white='yes'/><field name='e'/><field name='h' type='binary' binary='hex'/>"
            + "<field name='b' type='boolean' words='ja=y' true='1'/></row></region>",
            "  a  \t b | x\\|y |AZ| Ja");
        assertEquals("<f><region><row><s>a b</s><e>x|y</e><h>415A</h><b>1</b></row></region></f>", xml);
    }

    @Test
    void stopStringEndsTheInput() throws Exception
    {
        String fixed = "<region kind='fixed' eol='&#10;' stop='END'><row name='r'><field name='k' width='1'/><field name='v'/></row></region>";
        assertEquals("<f><region><r><k>a</k><v>b</v></r><r><k>c</k><v>d</v></r></region></f>", toXml(fixed, "ab\ncdENDx\nef\n"));
        assertEquals("<f><region><r><k>a</k><v>b</v></r></region></f>", toXml(fixed, "ab\nENDcd\nef\n"));
        String lines = "<region kind='lines' eol='&#10;' sep=',' stop='END'><row name='r'><field name='x'/><field name='y'/></row></region>";
        assertEquals("<f><region><r><x>a</x><y>b</y></r></region></f>", toXml(lines, "a,bEND\nc,d\n"));
        assertEquals("<f/>", toXml(lines, "ENDa,b\nc,d\n"));
    }

    @Test
    void emptyPatternRowIsTheFallback() throws Exception
    {
        String rows = "<row name='a' pattern='A'><field width='1'/><field name='v'/></row><row name='e'><field width='1'/><field name='v'/></row>"
            + "<row name='b' pattern='B'><field width='1'/><field name='v'/></row></region>";
        String xml = "<f><region><a><v>1</v></a><b><v>2</v></b><e><v>3</v></e></region></f>";
        assertEquals(xml, toXml("<region kind='fixed' width='2'>" + rows, "A1B2C3"));
        assertEquals(xml, toXml("<region kind='lines' eol='&#10;' sep=','>" + rows, "A,1\nB,2\nC,3\n"));
    }

    @Test
    void fixedRecordEndingWithItsSecondRead() throws Exception
    {
        assertEquals("<f><region><r><k>A</k></r><r><k>B</k></r></region></f>", toXml("<region kind='fixed' eol='&#10;'>"
            + "<row name='r'><field name='k' width='1'/><field/></row></region>", "A" + "x".repeat(16382) + "\nB\n"));
    }

    @Test
    void shortFixedRecordsKeepTheirEolOutOfTheFields() throws Exception
    {
        assertEquals("<f><region><r><k>a</k><v>b</v></r><r><k>a</k><v>bc</v></r></region></f>", toXml("<region kind='fixed' eol='&#13;&#10;'>"
            + "<row name='r'><field name='k' width='1'/><field name='v' width='3'/><field name='w'/></row></region>", "ab\r\nabc\r\n"));
    }
}
