/*
 * Opens an HTTPS URLConnection to a given host, port and path, and implements the interface's
 * methods as thin delegates to that connection. The constructor sets a 10 second connect timeout,
 * turns off caching and enables both input and output, so a request body can be written and a
 * response read on one connection.
 */
package com.pelsavio.tmmssuite.supporttool.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpsTransportConnection implements org.ksoap2.b.b_2 {
	private HttpsURLConnection connection;

	
	public HttpsTransportConnection(String host, int port, String url) throws IOException {
		URL myUrl = new URL("https", host, port, url);
		connection = (HttpsURLConnection) myUrl.openConnection();
		
		// 10 seconds connection timeout
		connection.setConnectTimeout(10 * 1000);
		// Don't use a cached copy.
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setDoInput(true);
	}
	
	@Override
	public void a() throws IOException {
		connection.disconnect();
	}

	@Override
	public void a(String requestMethod) throws IOException {
		connection.setRequestMethod(requestMethod);
	}

	@Override
	public void a(String key, String value) throws IOException {
		connection.setRequestProperty(key, value);
	}

	@Override
	public InputStream b() {
		return connection.getErrorStream();
	}

	/**
	 * Flattens the header map into one HeaderProperty per value, so a header with two values gives
	 * two entries with the same key. The status line, which HttpURLConnection keys under null,
	 * comes through with a null key.
	 */
	@Override
	public List c() throws IOException {
		org.ksoap2.HeaderProperty myHeader = null;
		Map<String, List<String>> values = connection.getHeaderFields();
		List ret = new LinkedList();
		Iterator it = values.keySet().iterator();
		String key = null;
		while(it.hasNext()) {
			key = (String)it.next();
			List<String> propertys = values.get(key);
			for ( int i=0; i< propertys.size(); i++) {
				myHeader = new org.ksoap2.HeaderProperty(key, propertys.get(i));
				ret.add(myHeader);
			}
		}
		return ret;
	}

	@Override
	public InputStream d() throws IOException {
		return connection.getInputStream();
	}

	@Override
	public OutputStream e() throws IOException {
		return connection.getOutputStream();
	}
}
