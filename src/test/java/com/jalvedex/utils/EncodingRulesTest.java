/*
 * Checks util's message encoding and small helpers in LangUtils, WebUtils and IOUtils. The first
 * test round-trips a message that mixes many value types, then reads values one after another from
 * a stream. The second covers number parsing, JSON access, script escaping, URI resolution and
 * phone-number helpers.
 */
package com.jalvedex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the protocol, the game engine and the pages rest on. */
@RunWith(RobolectricTestRunner.class)
public class EncodingRulesTest {
    @Test
    public void messagesRoundTripKeepingStringsAndBytesApart() throws Exception {
        Hashtable<Object, Object> table = new Hashtable<Object, Object>();
        table.put(3, "guide");
        Vector<Object> message = new Vector<Object>(Arrays.asList(0, "sid", new byte[] { 1, 2 }, null,
                new String[] { "a", "b" }, new int[] { 7, -8 }, new Vector<Object>(Arrays.asList("x", 9)), table));
        // Strings and byte arrays come back as their own types. String arrays, int arrays, null,
        // vectors and hashtables round-trip as well.
        Vector<?> back = (Vector<?>) util.loads(util.dumps(message));
        assertEquals(message.size(), back.size());
        assertEquals("sid", back.get(1));
        assertArrayEquals(new byte[] { 1, 2 }, (byte[]) back.get(2));
        assertNull(back.get(3));
        assertArrayEquals(new String[] { "a", "b" }, (String[]) back.get(4));
        assertArrayEquals(new int[] { 7, -8 }, (int[]) back.get(5));
        assertEquals(message.get(6), back.get(6));
        assertEquals(table, back.get(7));
        // values one after another in a stream, as the engine's unpack reads them
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(util.dumps("one"));
        out.write(util.dumps(2));
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        assertEquals("one", util.loads(in));
        assertEquals(2, util.loads(in));
        // Input that is not an encoded value answers null instead of throwing.
        assertNull(util.loads(new byte[] { 'Z' }));
        // getmd5 answers the 16 raw digest bytes, while IOUtils.md5 answers 32 lowercase hex
        // digits.
        assertEquals(16, util.getmd5(util.utf8_encode("secret")).length);
    }

    @Test
    public void numbersJsonAndUris() {
        // Non-numbers give 0 from intValue but -1 from parseInt, both for null and for text
        // starting with a letter.
        assertEquals(0, LangUtils.intValue("del"));
        assertEquals(12, LangUtils.intValue("12"));
        assertEquals(-1, LangUtils.parseInt(null));
        assertEquals(-1, LangUtils.parseInt("x1"));
        assertEquals("a->b", LangUtils.concatStrings("->", new String[] { "a", "b" }));
        assertEquals(0, WebUtils.parseJsonObject("not json").length());
        assertNull(WebUtils.getJsonString(WebUtils.getJsonObject(null, "leftbtn"), "action"));
        assertEquals(24, WebUtils.getJsonInt(WebUtils.parseJsonObject("{}"), "rowHeight", 24));
        // Single and double quotes get a backslash and a newline becomes backslash-n, so the text
        // can sit inside a quoted script string.
        assertEquals("it\\'s \\\"so\\\"\\n", WebUtils.escapeJS("it's \"so\"\n"));
        URI base = URI.create("http://w2.webhost.example:8080/a/games");
        // A relative reference resolves against the base page's directory. A string that cannot be
        // parsed as a URI gives null.
        assertEquals("http://w2.webhost.example:8080/a/more?x=1", WebUtils.createURI("more?x=1", base).toString());
        assertNull(WebUtils.createURI("http://bad host/%", base));
        // verifyphone answers 1 here, just past the plus. validnumber takes the TEL line from a
        // vCard and drops the spaces and brackets, so "+44 (0) 1" becomes "+4401".
        assertEquals("+", "+4401".substring(0, util.verifyphone("+4401")));
        assertEquals("+4401", util.validnumber("BEGIN:VCARD\nTEL;CELL:+44 (0) 1\nEND:VCARD"));
        assertTrue(IOUtils.md5("x").matches("[0-9a-f]{32}"));
    }
}
