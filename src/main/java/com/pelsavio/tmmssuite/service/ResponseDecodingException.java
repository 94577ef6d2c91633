package com.pelsavio.tmmssuite.service;

public class ResponseDecodingException extends Exception {
    public ResponseDecodingException(Throwable cause) {
        super(cause);
    }
}
