/*
 * Sends one SOAP 1.2 request to the support web service and returns its result as a string.
 * callWebService first replaces the static staging endpoints with values taken from the app's
 * server setting. It then builds and serializes the envelope. On SDK 8 or older it posts the
 * envelope with HttpClient and pulls the answer out by searching for tags. Otherwise, or when that
 * post returns null, it calls through HttpTransport and joins the result values with commas.
 */
package com.pelsavio.tmmssuite.supporttool.transport;

import android.content.Context;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.service.ServiceConfig;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.xmlpull.v1.XmlSerializer;

public class SoapClient {
    private final static String logTag = LogTagUtil.getTag(SoapClient.class);


    /**
     * These static values are shared by every instance, and useProductionUrls overwrites them at
     * the start of each callWebService call.
     */
    static String serverUrl    = "https://staging.service.example/";
	static String wsdlUrl      = "https://staging.service.example/ProductWS/Neutral.asmx";
	
    static String baseUrl      = "https://staging.service.example/";
    static String host         = "staging.service.example";
    static String wsdlPath     = "/ProductWS/Neutral.asmx";
    static int    port         = 443;
    static int    timeoutMillis = 20000;

    
    private Context context;
    
    public SoapClient(Context context) {
        this.context = context;
    }
    
    /**
     * Reads the stream to its end in 1024-byte chunks and decodes the bytes with the platform
     * default charset. It returns null for a null stream, and on a read error it returns whatever
     * arrived before the error.
     */
    private String readStream(InputStream input) {
        String rs;
        int len;
        byte[] buffer = new byte[1024];
        
        if (input == null)
            return null;
        
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            while(true) {    
                len = input.read(buffer);
                
                if (len == -1) // No have any data
                    break;
                
                bo.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        rs = new String(bo.toByteArray());
        
        return rs;
    }
    
    /**
     * Posts content as a UTF-8 text/xml body to wsdlUrl and returns the response body. It returns
     * null when there is no entity or when any exception occurs. The stream and the client are
     * closed in finally either way.
     */
    private String postByHttpClient(final String content) {
        org.apache.http.impl.client.CloseableHttpClient myHttpClient = null;
        HttpPost myHttpPost;
        String rs = null;
        InputStream is = null;
        HttpEntity entity = null;
        
        ContentProducer cp = new ContentProducer() {
            public void writeTo(OutputStream outstream) throws IOException {
                Writer writer = new OutputStreamWriter(outstream, "UTF-8");
                writer.write(content);
                writer.flush();
            }
        };
        
        try {
            
            myHttpClient = org.apache.http.impl.client.HttpClients.createDefault();
            
            Logger.debug(logTag, "httpsPostByHttpClient:" + wsdlUrl);
            myHttpPost = new HttpPost(wsdlUrl);
            myHttpPost.setHeader("Content-Type", "text/xml; charset=utf-8");
            
            myHttpPost.setEntity(new EntityTemplate(cp));
            HttpResponse myResponse = myHttpClient.execute(myHttpPost);
            entity = myResponse.getEntity();
            Logger.info(logTag, "getStatusCode:" + myResponse.getStatusLine().getStatusCode()
                    + "," + myResponse.getStatusLine().getReasonPhrase());
            if (entity != null) {
                is = entity.getContent();
                rs = readStream(is);
            }
            Logger.info(logTag, "get getInputStream:" + rs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (myHttpClient != null) {
                try {
                    myHttpClient.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return rs;
    }
    
    /**
     * Takes the text between known tags by index arithmetic. Each added offset is the length of
     * the opening tag: "<Token>" is 7 characters, "<GUID>" is 6, and the two result tags are 36
     * and 39. A token reply becomes "token,guid". A missing tag makes indexOf return -1 and
     * substring throw, and an unknown method returns null.
     */
    private String parseStringByTag(String rs, String method) {
        String ret = null;
        
        Logger.debug(logTag, "parseStringByTag...");
        
        if (method.equals("GetSupportTokenWithoutGuid")) {
            Logger.debug("TAG", rs.indexOf("<Token>") + "," 
                    + "7," + rs.indexOf("</Token>"));
            ret = 
                rs.substring(rs.indexOf("<Token>") + 7, rs.indexOf("</Token>"))
                + ","
                + rs.substring(rs.indexOf("<GUID>") + 6, rs.indexOf("</GUID>"));
        } else if (method.equals("ProductLogToStartWithoutGuid"))  {
            ret = rs.substring(rs.indexOf("<ProductLogToStartWithoutGuidResult>") + 36, 
                    rs.indexOf("</ProductLogToStartWithoutGuidResult>"));
        } else if (method.equals("ProductLogToCompleteWithoutGuid"))  {
            ret = rs.substring(rs.indexOf("<ProductLogToCompleteWithoutGuidResult>") + 39, 
                    rs.indexOf("</ProductLogToCompleteWithoutGuidResult>"));
        }
        
        Logger.debug(logTag, "parseStringByTag get parse result:" + ret);
        return ret;
    }
    
    /**
     * Takes host, port and path from the app's server URL. A URL without an explicit port gives -1
     * from getPort, which falls back to 443.
     */
    private void useProductionUrls() {
        // The support server is the app's server setting.
        serverUrl = ServiceConfig.url("/");
        
        wsdlUrl = ServiceConfig.url(context.getString(R.string.ctis_wsdl_path));
        
        baseUrl = serverUrl;
        android.net.Uri server = android.net.Uri.parse(serverUrl);
        host = server.getHost();
        port = server.getPort() != -1 ? server.getPort() : 443;
        wsdlPath = context.getString(R.string.ctis_wsdl_path);
    }
    
    /**
     * Serializes the envelope into a byte array with a KXmlSerializer and ends it with a CRLF.
     */
    private byte[] serializeEnvelope(org.ksoap2.b_2 envelope) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write("".getBytes());
        
        XmlSerializer serializer = new org.kxml2.io.KXmlSerializer();
        
        serializer.setOutput(bos, null);
        envelope.a(serializer);
        serializer.flush();

        bos.write('\r');
        bos.write('\n');
        bos.flush();

        return bos.toByteArray();
    }
    
    public String callWebService(String method ,Map params) {
        String rs = "";
        useProductionUrls();
        
        // The action is the base URL with the method name added, so a base ending in "/" and
        // method "GetSupportTokenWithoutGuid" give ".../GetSupportTokenWithoutGuid".
        String SOAP_ACTION = baseUrl + method;

        try {
            // Set up the SoapObject
            org.ksoap2.a.h request = new org.ksoap2.a.h(serverUrl, method);
            
            // Each key and value is cast to String, so a map holding other types throws
            // ClassCastException, which is caught below and leaves the empty result.
            for (Iterator iterator = params.keySet().iterator(); iterator.hasNext();) {
                String pKey = (String) iterator.next();
                request.b(pKey, (String) params.get(pKey));
            }
            
            // Set up the Envelope
            org.ksoap2.a.j envelope = new org.ksoap2.a.j(110);
            envelope.p = true;

            // SOAP 1.2
            envelope.g_3 = "http://www.w3.org/2003/05/soap-envelope";
            
            envelope.b = request;
            envelope.a(request);
            
            String sEnvelope = new String(serializeEnvelope(envelope));
            
            Logger.info(logTag, "envelope:" + sEnvelope);
            
            // SDK 8 and older post the envelope through HttpClient
            if (Integer.parseInt(android.os.Build.VERSION.SDK) <= 8) {
                
                String response = postByHttpClient(sEnvelope);
                
                // When the post returns null, control falls through to the HttpTransport call
                // below, and the request is sent a second time.
                if (response != null) {
                    
                    Logger.debug(logTag, "response soap:" + response);
                    
                    return parseStringByTag(response, method);
                }
            }
            
            // Uses the host, port and path set by useProductionUrls and the 20000 ms
            // timeoutMillis.
            HttpTransport ht = new HttpTransport(host, port, wsdlPath, timeoutMillis);
            ht.debug = true; 
            
            Logger.info(logTag, "soap action:" + SOAP_ACTION);
            ht.call(SOAP_ACTION, envelope);
            
            Object result = envelope.a();
            
            if (result != null) {
                
                Logger.info(logTag, "requestDump: " + ht.requestDump);
                Logger.info(logTag, "responseDump: " + ht.responseDump);
                
                if (result instanceof org.ksoap2.a.h) {
                    org.ksoap2.a.h soapResult = (org.ksoap2.a.h) result;
                    Logger.info(logTag, "result.getPropertyCount():" + soapResult.l_());
                    
                    // The loop joins the values returned by a_(i) for i from 0 up to l_() - 1 with
                    // commas and no trailing comma; for example, three values x, y and z give
                    // "x,y,z".
                    for (int i = 0; i < soapResult.l_(); ++i) {
                        
                        if (i < soapResult.l_() - 1)
                        rs += soapResult.a_(i) + ",";
                        else 
                            rs += soapResult.a_(i);
                        Logger.info(logTag, "result.getProperty:" 
                                + soapResult.a_(i).toString());
                    }
                    
                } else {
                    // Any other result is returned through its toString(). A null result leaves rs
                    // as the empty string.
                    Logger.debug(logTag, "not instanceof SoapObject: " + result.toString());
                    rs = result.toString() ;
                }
            }
            
        } catch (Exception e) {
                // Every exception ends here, and the method returns whatever rs held, which is ""
                // unless the join had already started.
                e.printStackTrace();
        }
        
        return rs;
    }

}
