/*
 * Unit checks of UiFactory's static helpers, with neither a display nor a camera. They cover
 * parameter parsers and their fallbacks, byte readers for reply lines, marker search, version
 * codes, Base64 and rate conversion.
 */
package com.ElnoNo.NetCAM;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import org.junit.jupiter.api.Test;

class UiFactoryTest
{
    static byte[] line(String text)
    {
        return (text + "\n").getBytes();
    }

    @Test
    void parsersFallBackToTheDefaultOnEmptyOrBadInput()
    {
        // Null, empty or non-numeric text falls back to the default, and blanks are trimmed. A
        // colour needs a leading # before its hex digits, and unknown names give -1.
        assertEquals(7, UiFactory.parseIntParam(null, 7));
        assertEquals(7, UiFactory.parseIntParam("", 7));
        assertEquals(7, UiFactory.parseIntParam("1x", 7));
        assertEquals(12, UiFactory.parseIntParam(" 12 ", 7));
        assertEquals(1.5, UiFactory.parseDoubleParam("fps", 1.5));
        assertTrue(UiFactory.parseBoolParam("sim", true));
        assertFalse(UiFactory.parseBoolParam("false", true));
        assertEquals("d", UiFactory.parseString("", "d"));
        assertEquals(Color.white, UiFactory.parseColorParam("#zz0000", Color.white));
        assertEquals(Color.white, UiFactory.parseColorParam("ff8000", Color.white));
        assertEquals(new Color(0xff8000), UiFactory.parseColorParam("#ff8000", Color.white));
        assertEquals(-1, UiFactory.parseState("bogus"));
        assertEquals(-1, UiFactory.parseState(null));
        assertEquals(2, UiFactory.parseState("realtime"));
        assertEquals(-1, UiFactory.parseConnectionType("dvr"));
        assertEquals(-5, UiFactory.parseNumber("", -5L));
        assertEquals(0, UiFactory.parseTimeStep("1:xx"));
        assertEquals(3723500000L, UiFactory.parseTimeStep(UiFactory.formatDuration(3723500000L)));
    }

    @Test
    void replyLineReadersTakeNumbersWordsQuotedTextAndLists()
    {
        Setting value = new Setting();
        byte[] b = line("proc 1.input 2.brightness = -12 # 3");
        // Each reader returns the index just past what it read and stores the value in the
        // Setting. parseNumber stops at the '.', which leaves 1.
        int next = UiFactory.parseWord(b, 0, value);
        assertEquals("proc", value.stringValue);
        next = UiFactory.parseNumber(b, UiFactory.skipBlanks(b, next), value);
        assertEquals(1, value.intValue);
        assertEquals('.', b[next]);
        int start = new String(b).indexOf('-');
        // A sign cannot start a word, so parseWord returns start unchanged, while parseNumber
        // takes "-12", three characters.
        assertEquals(start, UiFactory.parseWord(b, start, value), "a word does not start with a sign");
        assertEquals(start + 3, UiFactory.parseNumber(b, start, value));
        assertEquals(-12, value.intValue);
        assertEquals(0, UiFactory.parseNumber(b, 0, value), "no number: the index does not move");

        b = line("\"a \\\"b\\\" c\" #");
        // Escaped quotes are unescaped. 11 is the index just past the closing quote, and without a
        // closing quote the start, 0, comes back.
        assertEquals(11, UiFactory.parseQuoted(b, 0, b.length, value));
        assertEquals("a \"b\" c", value.stringValue);
        assertEquals(5, value.type);
        assertEquals(0, UiFactory.parseQuoted(line("\"open"), 0, 6, value), "unterminated text");

        b = line("( 320  240 )");
        // From index 1, skipBlanks reaches 2. 320 ends at 5, the two blanks are skipped to 7, 240
        // ends at 10, and the last skip stops at ')' on 11.
        int i = UiFactory.skipBlanks(b, 1);
        i = UiFactory.skipBlanks(b, UiFactory.parseNumber(b, i, value));
        assertEquals(320, value.intValue);
        i = UiFactory.skipBlanks(b, UiFactory.parseNumber(b, i, value));
        assertEquals(240, value.intValue);
        assertEquals(')', b[i]);
    }

    @Test
    void findMarkerFindsTheMarkerInsideTheRange()
    {
        byte[] b = {0x01, (byte) 0xff, (byte) 0xd8, 0x02, (byte) 0xff, (byte) 0xfe, (byte) 0xff, (byte) 0xd9};
        // The marker is given as the signed byte after 0xff, so -40 is 0xd8, and the result is the
        // index of that 0xff. Starting at 2 passes the only 0xff d8 pair.
        assertEquals(1, UiFactory.findMarker(b, 0, b.length, -40));
        assertEquals(4, UiFactory.findMarker(b, 0, b.length, -2));
        assertEquals(6, UiFactory.findMarker(b, 2, b.length, -39));
        assertEquals(-1, UiFactory.findMarker(b, 0, 7, -39), "the marker byte lies past the end");
        assertEquals(-1, UiFactory.findMarker(b, 2, b.length, -40));
    }

    @Test
    void versionsParseToComparableCodes()
    {
        assertEquals(UiFactory.versionCode(1, 4, 2), UiFactory.parseVersion("1.4.2_03"));
        assertTrue(UiFactory.parseVersion("17.0.15") >= UiFactory.versionCode(1, 4, 0));
        assertTrue(UiFactory.parseVersion("1.3.1") < UiFactory.versionCode(1, 4, 0));
        assertEquals(0, UiFactory.parseVersion(null));
        assertEquals(0, UiFactory.parseVersion("beta"));
    }

    @Test
    void basicAuthenticationIsBase64OfUserColonPassword()
    {
        assertEquals("dXOdmcazLCVlf29zKA==", UiFactory.encodeBase64("user:password"));
    }

    @Test
    void ratesConvertToDelaysAndBack()
    {
        // A rate of 25 gives a delay of 40 and the delay gives the rate back; 0 means no limit
        // either way.
        assertEquals(40L, UiFactory.convertRate(25.0));
        assertEquals(25.0, UiFactory.convertRate(40L));
        assertEquals(0L, UiFactory.convertRate(0.0), "no limit");
        assertEquals(0.0, UiFactory.convertRate(0L), "no limit");
    }
}
