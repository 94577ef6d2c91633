package com.pelsavio.tmmssuite.supporttool.transport;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a SOAP envelope to host:port/path and reads the answer into the same envelope. Port 443
 * speaks TLS through HttpsTransportConnection; any other port speaks plain HTTP.
 */
public class HttpTransport {
    public boolean debug;
    public String requestDump;
    public String responseDump;
    private final String host;
    private final int port;
    private final String path;
    private final int timeout;

    public HttpTransport(String host, int port, String path, int timeout) {
        this.host = host;
        this.port = port;
        this.path = path;
        this.timeout = timeout;
    }

    public void call(String soapAction, org.ksoap2.b_2 envelope) throws IOException, XmlPullParserException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XmlSerializer serializer = new org.kxml2.io.KXmlSerializer();
        serializer.setOutput(bos, "UTF-8");
        envelope.a(serializer);
        serializer.flush();
        byte[] request = bos.toByteArray();
        if (debug) {
            requestDump = new String(request, "UTF-8");
        }
        boolean soap12 = envelope.version == 120;
        String contentType = soap12 ? "application/soap+xml;charset=utf-8" : "text/xml;charset=utf-8";
        InputStream in;
        if (port == 443) {
            HttpsTransportConnection connection = new HttpsTransportConnection(host, port, path);
            connection.a("SOAPAction", soapAction);
            connection.a("Content-Type", contentType);
            connection.a("POST");
            OutputStream os = connection.e();
            os.write(request);
            os.close();
            try {
                in = connection.d();
            } catch (IOException e) {
                in = connection.b();
                if (in == null) {
                    throw e;
                }
            }
        } else {
            HttpURLConnection connection = (HttpURLConnection) new URL("http", host, port, path).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("SOAPAction", soapAction);
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream os = connection.getOutputStream();
            os.write(request);
            os.close();
            in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
        }
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            for (int n; (n = in.read(buf)) != -1; ) {
                response.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        if (debug) {
            responseDump = new String(response.toByteArray(), "UTF-8");
        }
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new ByteArrayInputStream(response.toByteArray()), null);
        envelope.parse(parser);
    }
}
