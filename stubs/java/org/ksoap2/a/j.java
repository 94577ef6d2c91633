// Stand-in for kSOAP2's SoapSerializationEnvelope (short name org.ksoap2.a.j): writes an h body with its
// properties as text elements and reads an answer body into nested h objects, a leaf element's text as
// a String.
package org.ksoap2.a;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class j extends org.ksoap2.b_2 {
    /** .NET style: the properties are written in the body element's namespace, without type attributes. */
    public boolean p;

    public j(int version) {
        super(version);
    }

    public void a(Object body) {
        b = body;
    }

    /**
     * The first property of the answer body; a SOAP fault is thrown as an IOException.
     */
    public Object a() throws IOException {
        if (!(bodyIn instanceof h)) {
            return null;
        }
        h body = (h) bodyIn;
        if ("Fault".equals(body.name)) {
            throw new IOException("SOAP fault: " + body);
        }
        return body.l_() == 0 ? null : body.a_(0);
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        h body = (h) b;
        writeObject(writer, body);
    }

    private void writeObject(XmlSerializer writer, h object) throws IOException {
        if (p) {
            writer.setPrefix("", object.namespace);
        }
        writer.startTag(object.namespace, object.name);
        String propertyNamespace = p ? object.namespace : "";
        for (int i = 0; i < object.l_(); i++) {
            Object value = object.a_(i);
            if (value instanceof h) {
                writeObject(writer, (h) value);
                continue;
            }
            writer.startTag(propertyNamespace, object.names.get(i));
            if (!p) {
                writer.attribute(XSI, "type", "d:string");
            }
            if (value != null) {
                writer.text(value.toString());
            }
            writer.endTag(propertyNamespace, object.names.get(i));
        }
        writer.endTag(object.namespace, object.name);
    }

    @Override
    protected Object readBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        return readElement(parser);
    }

    /** Reads the element the parser stands on, through its end tag. */
    private Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        h object = new h(parser.getNamespace(), parser.getName());
        StringBuilder text = new StringBuilder();
        boolean hasChildren = false;
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                hasChildren = true;
                String name = parser.getName();
                object.b(name, readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        return hasChildren ? object : text.toString();
    }
}
