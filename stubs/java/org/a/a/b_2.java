// Stand-in for kXML2's XML serializer (KXmlSerializer, short name org.a.a.b_2): hands every call to the
// platform's XML serializer.
package org.a.a;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class b_2 implements XmlSerializer {
    private final XmlSerializer out = Xml.newSerializer();

    @Override
    public void setFeature(String name, boolean state) {
        out.setFeature(name, state);
    }

    @Override
    public boolean getFeature(String name) {
        return out.getFeature(name);
    }

    @Override
    public void setProperty(String name, Object value) {
        out.setProperty(name, value);
    }

    @Override
    public Object getProperty(String name) {
        return out.getProperty(name);
    }

    @Override
    public void setOutput(OutputStream os, String encoding) throws IOException {
        out.setOutput(os, encoding == null ? "UTF-8" : encoding);
    }

    @Override
    public void setOutput(Writer writer) throws IOException {
        out.setOutput(writer);
    }

    @Override
    public void startDocument(String encoding, Boolean standalone) throws IOException {
        out.startDocument(encoding, standalone);
    }

    @Override
    public void endDocument() throws IOException {
        out.endDocument();
    }

    @Override
    public void setPrefix(String prefix, String namespace) throws IOException {
        out.setPrefix(prefix, namespace);
    }

    @Override
    public String getPrefix(String namespace, boolean generatePrefix) {
        return out.getPrefix(namespace, generatePrefix);
    }

    @Override
    public int getDepth() {
        return out.getDepth();
    }

    @Override
    public String getNamespace() {
        return out.getNamespace();
    }

    @Override
    public String getName() {
        return out.getName();
    }

    @Override
    public XmlSerializer startTag(String namespace, String name) throws IOException {
        out.startTag(namespace, name);
        return this;
    }

    @Override
    public XmlSerializer attribute(String namespace, String name, String value) throws IOException {
        out.attribute(namespace, name, value);
        return this;
    }

    @Override
    public XmlSerializer endTag(String namespace, String name) throws IOException {
        out.endTag(namespace, name);
        return this;
    }

    @Override
    public XmlSerializer text(String text) throws IOException {
        out.text(text);
        return this;
    }

    @Override
    public XmlSerializer text(char[] buf, int start, int len) throws IOException {
        out.text(buf, start, len);
        return this;
    }

    @Override
    public void cdsect(String text) throws IOException {
        out.cdsect(text);
    }

    @Override
    public void entityRef(String text) throws IOException {
        out.entityRef(text);
    }

    @Override
    public void processingInstruction(String text) throws IOException {
        out.processingInstruction(text);
    }

    @Override
    public void comment(String text) throws IOException {
        out.comment(text);
    }

    @Override
    public void docdecl(String text) throws IOException {
        out.docdecl(text);
    }

    @Override
    public void ignorableWhitespace(String text) throws IOException {
        out.ignorableWhitespace(text);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }
}
