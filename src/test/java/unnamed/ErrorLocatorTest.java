/*
 * Runs ErrorLocator over byte streams and collects its Session callbacks, mostly through
 * TabParser, which builds Tab and Module objects from tabs, tab and module elements. The tests
 * cover what must be skipped before and between elements, entity and character references, CDATA,
 * byte order marks, and malformed input. Malformed input must surface as FeedParseException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ErrorLocatorTest {

    /**
     * Wraps the bytes in a Source and parses with ErrorLocator(false). It returns the same session
     * so callers can read what the callbacks gathered.
     */
    private static Session parse(byte[] xml, Session session) throws Exception {
        new ErrorLocator(false).parse(new Source(new ByteArrayInputStream(xml)), session);
        return session;
    }

    private static TabParser tabs(String xml) throws Exception {
        return (TabParser) parse(xml.getBytes("UTF-8"), new TabParser());
    }

    @Test
    public void startTagsCarryTheirAttributesAndEmptyElementsEndAtOnce() throws Exception {
        // The document mixes an XML declaration, an internal DOCTYPE, a comment, a processing
        // instruction, spaces around "=" and both quote styles, and all of these must be
        // tolerated. The second tab is an empty element, and it must still yield a Tab with no
        // modules.
        TabParser parser = tabs("<?xml version='1.0' encoding='UTF-8'?><!DOCTYPE tabs [<!ELEMENT tabs ANY>]>"
                + "<!-- the account's tabs --><tabs>\n<tab name='home' displayname=\"Home\">"
                + "<module name='news' displaytype='page' server='http://h' port='80' displayname='News'"
                + " description='Today' about='Headlines'/><?note skipped?>"
                + "<module name = 'words' displaytype='searchlist' server='http://h' port='80'></module>"
                + "</tab><tab name='t2' displayname='Two'/></tabs>");
        assertEquals(2, parser.tabs.size());
        Tab home = (Tab) parser.tabs.elementAt(0);
        assertEquals("Home", home.displayName);
        assertEquals(2, home.modules.length);
        assertEquals("http://h:80/news", home.modules[0].getUrl());
        assertEquals("News", home.modules[0].label);
        assertEquals("Headlines", home.modules[0].getAboutText());
        assertEquals(Module.TYPE_SEARCHLIST, home.modules[1].type);
        assertEquals(0, ((Tab) parser.tabs.elementAt(1)).modules.length);
    }

    @Test
    public void referencesAreDecodedInTextAndInAttributeValues() throws Exception {
        final String[] attribute = new String[1];
        final StringBuffer text = new StringBuffer();
        parse(("<p url='x &amp; &lt;y&gt; &apos;z&apos; &quot;q&quot;'>1 &lt; 2 &#65;&#x42; caf\u00e9 "
                + "<![CDATA[<raw & text>]]></p>").getBytes("UTF-8"), new Session() {
            public void startElement(String uri, String localName, String qName, StringTable attributes) {
                // Attributes without a namespace are looked up with "" as the namespace and the
                // local name.
                attribute[0] = attributes.lookup("", "url");
            }

            public void characters(char[] chars, int offset, int length) {
                // Text may arrive over several calls, so it is appended rather than replaced.
                text.append(chars, offset, length);
            }
        });
        assertEquals("x & <y> 'z' \"q\"", attribute[0]);
        // &#65; is decimal and &#x42; is hex, giving A and B. CDATA content passes through with
        // its < and & left as they are.
        assertEquals("1 < 2 AB caf\u00e9 <raw & text>", text.toString());
    }

    @Test
    public void theStreamIsReadAsUtf8OrAsUtf16AfterAByteOrderMark() throws Exception {
        String xml = "<tabs><tab name='c' displayname='Caf\u00e9 \u20ac'/></tabs>";
        byte[][] encodings = {xml.getBytes("UTF-8"), xml.getBytes("UTF-16BE"), xml.getBytes("UTF-16LE")};
        // marks[i] is the byte order mark matching encodings[i]: UTF-8, then UTF-16 big-endian,
        // then little-endian.
        byte[][] marks = {{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, {(byte) 0xFE, (byte) 0xFF}, {(byte) 0xFF, (byte) 0xFE}};
        for (int i = 0; i < 3; i++) {
            byte[] bytes = new byte[marks[i].length + encodings[i].length];
            System.arraycopy(marks[i], 0, bytes, 0, marks[i].length);
            System.arraycopy(encodings[i], 0, bytes, marks[i].length, encodings[i].length);
            TabParser parser = (TabParser) parse(bytes, new TabParser());
            assertEquals("Caf\u00e9 \u20ac", ((Tab) parser.tabs.elementAt(0)).displayName);
        }
        // Without any mark the bytes are read as UTF-8.
        assertEquals(1, tabs(xml).tabs.size());
    }

    @Test
    public void malformedDocumentsEndTheParseWithAFeedParseException() throws Exception {
        // Each document breaks a different rule: an unclosed element, a mismatched end tag, an
        // undeclared entity, a bad hex reference, an unquoted value, an unterminated value and an
        // unterminated comment. fail reports whichever document parsed without an error.
        String[] documents = {"<tabs><tab name='a'>", "<tabs></tab></tabs>", "<tabs>&nbsp;</tabs>",
            "<tabs name='&#xZZ;'/>", "<tabs name=a/>", "<tabs name='a", "<!-- open"};
        for (String xml : documents) {
            try {
                tabs(xml);
                fail(xml);
            } catch (FeedParseException expected) {
            }
        }
    }
}
