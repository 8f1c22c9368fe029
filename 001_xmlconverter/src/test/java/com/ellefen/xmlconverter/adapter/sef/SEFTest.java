/*
 * Converts small SEF definitions to XML with the SEF converter and checks the message, segment and
 * element descriptions it produces. It also checks that malformed definitions raise
 * SEFParserException, and that code ranges which cannot be stepped through fail within a time
 * limit instead of running on.
 */
package com.ellefen.xmlconverter.adapter.sef;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.impl.ConvertToXMLImpl;

import java.io.StringReader;
import java.io.StringWriter;
import java.time.Duration;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

class SEFTest
{
    /**
     * The fixture has one message, 850, with a repeated N1 group, element types ID, id, AN, DT and
     * N0, a code range Z1~Z3 for element 98 and .TEXT lines that title element 98 and two of its
     * codes; the failure tests below each change one piece of it.
     */
    static final String SEF = ".VER 1.6\n.INI\nTEST,,004 010,X,X12,Test guide\n.STD ,LS\n"
        + ".SETS\n850=^[ST,M]{N1:>1[N1,M][N3,,2]}^[SE,M]\n"
        + ".SEGS\nST=[143,M][329,M]\nN1=[98,M][93][373,O,>1]\nSE=[96,M][329,M]\n"
        + ".ELMS\n143=ID,3,3\n329=AN,4,9\n98=id*1,2,3\n93=AN,1,60\n373=DT,8,8\n96=N0,1,0\n"
        + ".CODES\n143=850\n98=BY,Z1~Z3\n"
        + ".TEXT\n///98/=Entity Code\n///98/@0|1=BY=Buyer\n///98/@1|1=Z2=Party Z2\n";

    /**
     * Returns the whole output, declaration included, so the tests look for fragments with
     * contains rather than comparing whole documents.
     */
    static String toXml(String sef) throws Exception
    {
        StringWriter xml = new StringWriter();
        new ConvertToXMLImpl("SEF", new Configuration()).convert(new StreamSource(new StringReader(sef)), new StreamResult(xml));
        return xml.toString();
    }

    @Test
    void setsSegsElmsCodesAndTextGiveTheDescription() throws Exception
    {
        String xml = toXml(SEF);
        // Ordinals count 1 to 5 and positions step by 10 across segments and the group alike, the
        // group's >1 shows as count "*", N3's 2 becomes an optional count of 2, and the second ^
        // shows as a Table=1 comment before SE.
        assertTrue(xml.contains("<sef name=\"TEST\" title=\"Test guide\"><message name=\"850\">"
            + "<segment name=\"ST\" mandatory=\"true\" count=\"1\"><!--Required=M--><!--Ordinal=1--><!--Position=10--></segment>"
            + "<group count=\"*\"><!--Name=N1--><!--Ordinal=2--><!--Position=20--><!--Required=M-->"
            + "<segment name=\"N1\" mandatory=\"true\" count=\"1\"><!--Required=M--><!--Ordinal=3--><!--Position=30--></segment>"
            + "<segment name=\"N3\" mandatory=\"false\" count=\"2\"><!--Required=O--><!--Ordinal=4--><!--Position=40--></segment></group>"
            + "<!--Table=1--><segment name=\"SE\" mandatory=\"true\" count=\"1\"><!--Required=M--><!--Ordinal=5--><!--Position=50--></segment>"
            + "</message>"), xml);
        // In a segment definition a bare [93] is optional with count 1, while >1 as the third
        // field gives count "*".
        assertTrue(xml.contains("<segmentDef name=\"N1\"><elementRef name=\"98\" mandatory=\"true\" count=\"1\"/>"
            + "<elementRef name=\"93\" mandatory=\"false\" count=\"1\"/><elementRef name=\"373\" mandatory=\"false\" count=\"*\"/></segmentDef>"), xml);
        // An ID element with one listed code becomes type code with a single item.
        assertTrue(xml.contains("<element name=\"143\" type=\"code\" minLength=\"3\" maxLength=\"3\"><item key=\"850\"/></element>"), xml);
        // The id*1 type adds table="1", the range Z1~Z3 expands to Z1, Z2 and Z3 sorted in with
        // BY, and the .TEXT lines give the element its title and give BY and Z2 their texts.
        assertTrue(xml.contains("<element name=\"98\" type=\"code\" table=\"1\" minLength=\"2\" maxLength=\"3\" title=\"Entity Code\">"
            + "<item key=\"BY\">Buyer</item><item key=\"Z1\"/><item key=\"Z2\">Party Z2</item><item key=\"Z3\"/></element>"), xml);
        // DT maps to date, and N0 with a maximum of 0 becomes implied0 with no maxLength
        // attribute; element 96 closes the description.
        assertTrue(xml.contains("<element name=\"373\" type=\"date\" minLength=\"8\" maxLength=\"8\"/>"
            + "<element name=\"96\" type=\"implied0\" minLength=\"1\"/></sef>"), xml);
    }

    @Test
    void badDefinitionsAreRefused()
    {
        // An unknown element type is refused.
        assertThrows(SEFParserException.class, () -> toXml(SEF.replace("93=AN", "93=XY")));
        // An unbalanced closing brace in the message layout is refused.
        assertThrows(SEFParserException.class, () -> toXml(SEF.replace("[N3,,2]}", "[N3,,2]}}")));
        // A descending code range is refused.
        assertThrows(SEFParserException.class, () -> toXml(SEF.replace("Z1~Z3", "Z3~Z1")));
        // ranges the codes cannot step through end with the error, not an endless list
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            assertThrows(SEFParserException.class, () -> toXml(SEF.replace("Z1~Z3", "a~c")));
            assertThrows(SEFParserException.class, () -> toXml(SEF.replace("Z1~Z3", "1A~20")));
        });
        // ordinals only from version 1.5 on
        assertThrows(SEFParserException.class, () -> toXml(SEF.replace("1.6", "1.4").replace("^[SE", "@9[SE")));
    }
}
