package com.pelsavio.tmmssuite.service;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

import java.net.URI;

/** HTTP DELETE that carries a body, as the account API wants it. */
public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
    public HttpDeleteWithBody(String url) {
        setURI(URI.create(url));
    }

    @Override
    public String getMethod() {
        return "DELETE";
    }
}
