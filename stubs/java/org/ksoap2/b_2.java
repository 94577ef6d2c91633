// Stand-in for kSOAP2's SoapEnvelope (short name org.ksoap2.b_2): writes the envelope around the outgoing
// body and reads the body of an answer.
package org.ksoap2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public abstract class b_2 {
    public static final String ENV_11 = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public final int version;
    /** The envelope namespace. */
    public String g_3 = ENV_11;
    /** The outgoing body. */
    public Object b;
    /** The incoming body, set by parse. */
    public Object bodyIn;

    public b_2(int version) {
        this.version = version;
    }

    public void a(XmlSerializer writer) throws IOException {
        writer.startDocument("UTF-8", null);
        writer.setPrefix("i", XSI);
        writer.setPrefix("d", XSD);
        writer.setPrefix("v", g_3);
        writer.startTag(g_3, "Envelope");
        writer.startTag(g_3, "Header");
        writer.endTag(g_3, "Header");
        writer.startTag(g_3, "Body");
        writeBody(writer);
        writer.endTag(g_3, "Body");
        writer.endTag(g_3, "Envelope");
        writer.endDocument();
    }

    protected abstract void writeBody(XmlSerializer writer) throws IOException;

    /**
     * Reads an answer envelope from a namespace-aware parser standing before its first event.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "Envelope");
        while (parser.nextTag() == XmlPullParser.START_TAG && !"Body".equals(parser.getName())) {
            skip(parser);
        }
        parser.require(XmlPullParser.START_TAG, null, "Body");
        parser.nextTag();
        bodyIn = parser.getEventType() == XmlPullParser.START_TAG ? readBody(parser) : null;
    }

    protected abstract Object readBody(XmlPullParser parser) throws IOException, XmlPullParserException;

    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        for (int depth = 1; depth > 0; ) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }
}
