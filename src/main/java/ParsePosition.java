import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser for the server's XML answers, with kXML 2 underneath for the tokenizing. Events are
 * numbered as in XmlPullParser: 2 is a start tag, 3 an end tag, 4 text. An empty element such as
 * <code>&lt;a/&gt;</code> gives its start tag and then its end tag. The XML declaration, comments
 * and processing instructions are passed over, and entities and CDATA are merged into the text.
 * After each event the public fields describe it, since the callers read fields, not methods.
 * Malformed input, a failed require and an end of the document before the caller is done are
 * ParseExceptions carrying the line and column; read errors stay IOExceptions.
 */
public final class ParsePosition {
    /**
     * Name of the current start or end tag; empty for text and before the first event.
     */
    public String tagName = "";
    /**
     * Number of attributes of the current start tag; 0 for every other event.
     */
    public int attributeCount = 0;

    private final KXmlParser parser = new KXmlParser();
    private int event = XmlPullParser.START_DOCUMENT;
    private String text = null;

    /**
     * Starts parsing the given characters from their beginning.
     */
    public final void setInput(final Reader reader) throws ParseException {
        try {
            parser.setInput(reader);
        } catch (XmlPullParserException e) {
            throw new ParseException("Cannot read XML", location(), e);
        }
        event = XmlPullParser.START_DOCUMENT;
        tagName = "";
        attributeCount = 0;
        text = null;
    }

    /**
     * Moves to the next start or end tag, passing over text made only of whitespace.
     *
     * @return 2 for a start tag, 3 for an end tag.
     * @throws ParseException if other text comes first, the input is malformed or it ends.
     */
    public final int next() throws IOException, ParseException {
        int type = nextToken();
        while (type == XmlPullParser.TEXT) {
            if (!isWhitespace(text)) {
                throw new ParseException("Text where a tag was expected", location(), null);
            }
            type = nextToken();
        }
        return type;
    }

    /**
     * Moves to the next start tag, end tag or text; text is returned even when it is only
     * whitespace, and an element without content goes straight to its end tag.
     *
     * @return 2 for a start tag, 3 for an end tag, 4 for text.
     * @throws ParseException if the input is malformed or it ends.
     */
    public final int nextToken() throws IOException, ParseException {
        try {
            event = parser.next();
        } catch (XmlPullParserException e) {
            throw new ParseException("Malformed XML", location(), e);
        }
        if (event == XmlPullParser.END_DOCUMENT) {
            throw new ParseException("Unexpected end of XML", location(), null);
        }
        if (event == XmlPullParser.TEXT) {
            tagName = "";
            attributeCount = 0;
            text = parser.getText();
        } else {
            tagName = parser.getName();
            attributeCount = (event == XmlPullParser.START_TAG) ? parser.getAttributeCount() : 0;
            text = null;
        }
        return event;
    }

    /**
     * Checks the current event and, where they are not null, its namespace and tag name.
     *
     * @throws ParseException if any of them differs.
     */
    public final void require(final int type, final String namespace, final String name)
            throws ParseException {
        if (type != event || (namespace != null && !namespace.equals(parser.getNamespace()))
                || (name != null && !name.equals(tagName))) {
            throw new ParseException("Expected " + describe(type, name) + " but found "
                    + describe(event, tagName), location(), null);
        }
    }

    public final String attributeName(final int index) {
        return parser.getAttributeName(index);
    }

    public final String attributeValue(final int index) {
        return parser.getAttributeValue(index);
    }

    /**
     * Returns the current text cut to at most <code>limit</code> characters, or an empty string
     * when the current event is not text or its text was skipped.
     */
    public final String readText(final int limit) {
        if (text == null) {
            return "";
        }
        return (text.length() > limit) ? text.substring(0, limit) : text;
    }

    /**
     * Drops the current text unread. The parser stays on the text event, so the next call of
     * next() goes to the tag after the text.
     */
    public final void skipText() {
        text = null;
    }

    private static boolean isWhitespace(final String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > ' ') {
                return false;
            }
        }
        return true;
    }

    private static String describe(final int type, final String name) {
        if (type == XmlPullParser.START_TAG) {
            return "<" + ((name == null) ? "" : name) + ">";
        } else if (type == XmlPullParser.END_TAG) {
            return "</" + ((name == null) ? "" : name) + ">";
        } else if (type == XmlPullParser.TEXT) {
            return "text";
        }
        return "event " + type;
    }

    private ParseLocation location() {
        return new ParseLocation(parser.getLineNumber(), parser.getColumnNumber());
    }
}
