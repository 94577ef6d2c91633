package com.pelsavio.tmmssuite.service;

/** A job error code (1001 no network, 1008 unknown, 1009 I/O, 1010 encoding, 1011 retries exceeded, server codes) and the HTTP status if any. */
public class ServiceErrorException extends Exception {
    private final int errno;
    private final int statusCode;

    public ServiceErrorException(int errno) {
        this(errno, 200);
    }

    public ServiceErrorException(int errno, int statusCode) {
        super("service error " + errno + " (HTTP " + statusCode + ")");
        this.errno = errno;
        this.statusCode = statusCode;
    }

    public int errno() {
        return errno;
    }

    public int statusCode() {
        return statusCode;
    }
}
