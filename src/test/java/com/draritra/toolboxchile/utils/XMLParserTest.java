/*
 * Checks reply parsing in two stages: getMNGData takes the text out of the outer Data element's
 * CDATA, and the other readers parse that inner document for Return's Code and Description and for
 * Data's IMEI. The reply helper wraps an inner document in the outer envelope, so each test states
 * only its inner part. A reply with no inner Data still gives its code, and an outer Data holding
 * markup gives an empty string.
 */
package com.draritra.toolboxchile.utils;

import static org.junit.Assert.assertEquals;

import com.draritra.toolboxchile.objects.ReturnResponse;

import org.junit.Test;

import java.util.Arrays;

/** The reply rules every job rests on: the inner document in Data's CDATA, then Return's code and text. */
public class XMLParserTest {

    private static String reply(String inner) {
        return "<Response><Data><![CDATA[" + inner + "]]></Data></Response>";
    }

    @Test
    public void replyWithDataGivesItsReturnAndKeepsTheData() throws Exception {
        String inner = XMLParser.getMNGData(reply("<Response><Return><Code>0</Code><Description>OK</Description></Return><Data><IMEI>123</IMEI></Data></Response>"));
        assertEquals(Arrays.asList("0", "OK"), XMLParser.getReturnCode(inner));
        ReturnResponse response = XMLParser.getResponseCode(inner);
        assertEquals("0", response.getCode());
        assertEquals("OK", response.getDescription());
        assertEquals("123", XMLParser.getIMEIFromService(inner));
    }

    @Test
    public void replyWithoutDataStillGivesItsErrorCode() throws Exception {
        String inner = XMLParser.getMNGData(reply("<Response><Return><Code>99</Code><Description>Tipo desconocido</Description></Return></Response>"));
        assertEquals(Arrays.asList("99", "Tipo desconocido"), XMLParser.getReturnCode(inner));
        assertEquals("99", XMLParser.getResponseCode(inner).getCode());
    }

    @Test
    public void dataThatIsNotCharacterDataGivesAnEmptyInnerDocument() throws Exception {
        // The outer Data holds an element rather than a CDATA section, so no text is extracted.
        assertEquals("", XMLParser.getMNGData("<Response><Data><Return/></Data></Response>"));
    }
}
