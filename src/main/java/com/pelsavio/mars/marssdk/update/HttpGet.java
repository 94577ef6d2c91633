/*
 * Performs blocking HTTP GET and multipart POST requests, optionally through an HTTP or SOCKS
 * proxy with Basic proxy credentials, and returns the status, body and error details in an
 * HttpResponse. httpGet and httpPost work the same way: getProxy parses the proxy string, each
 * outer round opens a fresh connection, and an inner loop of up to retry attempts connects and
 * hands the body to readContent. readContent either buffers the body in memory or writes it to a
 * file under contentDir. Rounds stop at the first status code received, after MAX_CONNECTIONS
 * rounds, or once the elapsed time passes timeout times retry. Every call also changes
 * process-wide state: the default HTTPS socket factory and, for authenticated HTTP proxies on
 * newer Android, the default Authenticator.
 */
package com.pelsavio.mars.marssdk.update;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class HttpGet {

    static {
        // These are JVM-wide properties set once at class load, so keep-alive with a limit of 10
        // applies to every HttpURLConnection in the process, not only these requests.
        System.setProperty("http.keepAlive", "true");
        System.setProperty("http.maxConnections", "10");
    }

    /**
     * Caps the outer rounds in httpGet and httpPost, and each round opens a new connection; the
     * retry argument separately caps the connect attempts within a round.
     */
    static final int MAX_CONNECTIONS = 10;
    private static final String TAG_POST = "HttpPost";
    private static final String TAG_GET = "HttpGet";
    /**
     * Sent in the POST Content-Type header; httpPost writes param unchanged, so the caller's bytes
     * must already be framed with exactly this boundary.
     */
    private static final String Boundary = "----------bWFycyBxdWVyeQ0----------";
    /**
     * One shared factory, installed as the process-wide HTTPS default at the start of every round.
     */
    private static final NoSSLv3SocketFactory noSSLv3Factory = new NoSSLv3SocketFactory();
    /**
     * Fixed file name that readContent uses when a content directory is given, so each response
     * overwrites the previous file in that directory.
     */
    private static final String CONTENTFILE = "contentfile";

    private static Proxy getProxy(String proxy) {
        if (null == proxy || proxy.length() <= 0) {
            return Proxy.NO_PROXY;
        }
        Proxy.Type type = Proxy.Type.HTTP;
        int idx = proxy.indexOf("://");
        String ipPort;
        if (idx != -1) {
            ipPort = proxy.substring(idx + 3);
            String typeStr = proxy.substring(0, idx);
            // Any scheme beginning with socks or SOCKS, such as socks5, selects SOCKS; every other
            // scheme stays HTTP.
            if (typeStr.startsWith("socks") || typeStr.startsWith("SOCKS")) {
                type = Proxy.Type.SOCKS;
            }
        } else {
            ipPort = proxy;
        }

        idx = ipPort.indexOf(':');
        if (idx == -1) {
            return Proxy.NO_PROXY;
        }

        String ip = ipPort.substring(0, idx);
        int port = Integer.parseInt(ipPort.substring(idx + 1));
        // Constructing the address from a host name attempts DNS resolution, so a lookup can
        // happen during parsing.
        InetSocketAddress addr = new InetSocketAddress(ip, port);
        return new Proxy(type, addr);
    }


    /**
     * Returns after the first attempt that gets any status code, and that attempt counts as
     * success: a 500 yields NO_ERROR, responseCode 500 and null content, because only 2xx and 404
     * bodies are read. On failure, the last round's error is kept, and time holds the total
     * elapsed milliseconds.
     */
    public static HttpResponse httpGet(String url, String proxy, String proxyUserName,String proxyPassword, int timeout,
                                       int retry, int interval, String contentDir) {
        // Values at or below 3000 ms are raised to 3000, which then bounds connecting, reading and
        // the overall budget.
        if (timeout <= 3000)
            timeout = 3000;

        long total_s = System.currentTimeMillis();
        long start_t = System.currentTimeMillis();

        HttpResponse rsp = new HttpResponse();
        int times = MAX_CONNECTIONS;
        while (times-- > 0) {
            // A fresh response each round keeps the status, body and error of a failed round out
            // of a later round's result.
            rsp = new HttpResponse();
            try {
                // Set before the connection is opened, so the connection created this round is
                // built with this factory.
                HttpsURLConnection.setDefaultSSLSocketFactory(noSSLv3Factory);
                URL urlObj = new URL(url);
                HttpURLConnection connection;
                Proxy proxyObj = getProxy(proxy);
                if (proxyObj == Proxy.NO_PROXY) {
                    connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlObj.openConnection());
                } else {
                    connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlObj.openConnection(proxyObj));
                    // Credentials need a non-empty user name and are applied only for HTTP
                    // proxies.
                    if (proxyUserName.length() != 0) {
                        if (proxyObj.type() == Proxy.Type.HTTP) {
                            // Preemptive Basic credentials are "user:pass" Base64-encoded without
                            // line breaks, e.g. "Basic dXNlcjpwYXNz".
                            String encode = Base64.encodeToString((proxyUserName + ":" + proxyPassword).getBytes(), android.util.Base64.NO_WRAP);
                            connection.setRequestProperty("Proxy-Authorization", "Basic " + encode);
                            // On API levels above N_MR1 a default Authenticator is also installed;
                            // it is process-wide and stays installed after this call returns.
                            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ){
                                Authenticator.setDefault(new ProxyAuthenticator(((InetSocketAddress) proxyObj.address()).getHostName(), ((InetSocketAddress) proxyObj.address()).getPort(), proxyUserName, proxyPassword));
                            }
                        }
                    }
                }
                // The same value bounds connecting and each blocking read separately, so one
                // attempt can take longer than timeout in total.
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                // Asks for an uncompressed body, so readContent stores the raw payload bytes.
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (url.startsWith("https") || url.startsWith("HTTPS")) {
                    HttpsURLConnection.setDefaultSSLSocketFactory(noSSLv3Factory);
                    ((HttpsURLConnection) connection).setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
                }

                connection.setDoInput(true);
                connection.setRequestMethod("GET");
                BufferedInputStream bis = null;
                int i;
                // Every attempt reuses this round's connection. Only a SocketTimeoutException
                // leads to another attempt; any other IOException leaves the loop and reaches the
                // outer catch, which ends the round.
                for (i = 0; i < retry; i++) {
                    try {
                        connection.connect(); // 连接,发送get请求
                        // Blocks until the status line arrives, and a timeout here becomes
                        // ERROR_TIMEOUT in the catch below.
                        rsp.responseCode = connection.getResponseCode();
                        // Only 2xx and 404 bodies are read. A 404 body comes from the error
                        // stream, which is null when there is no body; that is read as an
                        // empty body.
                        if (rsp.responseCode >= 200 && rsp.responseCode < 300 || rsp.responseCode == 404) {
                            // 分配接受缓冲区.
                            if (rsp.responseCode == 404) {
                                InputStream es = connection.getErrorStream();
                                bis = new BufferedInputStream(
                                        es != null ? es : new ByteArrayInputStream(new byte[0]));
                            } else {
                                bis = new BufferedInputStream(
                                        connection.getInputStream());
                            }
                            rsp.content = readContent(bis, contentDir);
                            if (contentDir != null) {
                                rsp.contentFile = contentDir + File.separator + CONTENTFILE;
                            }
                        }
                        break;
                    } catch (java.net.SocketTimeoutException e) {
                        rsp.errorMsg = e.getMessage();
                        rsp.errorCode = HttpResponse.ERROR_TIMEOUT;
                        Log.e(TAG_GET, "Exception:", e);
                    } finally {
                        if (bis != null) {
                            try {
                                bis.close();
                            } catch (IOException e) {
                                Log.e(TAG_GET, "exception:", e);
                            }
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
                // i below retry means the loop left by break, i.e. a status code arrived; clearing
                // the error drops earlier timeouts. With retry 3, a timeout followed by a 200
                // leaves i at 1 with NO_ERROR.
                if (i < retry) {
                    rsp.errorMsg = null;
                    rsp.errorCode = HttpResponse.NO_ERROR;
                    long stop_t = System.currentTimeMillis();
                    Log.d(TAG_GET, String.format("Success,round[%d], max retry [%d],timeout=[%d],cost=[%d]", i, retry, timeout, stop_t - total_s));
                    break;
                }
            } catch (java.io.EOFException e) {
                rsp.errorMsg = e.getMessage();
                rsp.errorCode = HttpResponse.ERROT_OTHERS;
            } catch (IOException e) {
                rsp.errorMsg = e.getMessage();
                rsp.errorCode = HttpResponse.ERROT_OTHERS; //其它错误
            }

            // Budget from the first round: timeout 5000 and retry 3 stop further rounds after
            // 15000 ms. The check runs only between rounds, so a round in progress is not cut
            // short.
            long this_t = System.currentTimeMillis();
            if (this_t - total_s > (timeout * retry)) {
                break;
            }
        }

        long stop_s = System.currentTimeMillis();
        rsp.time = stop_s - total_s;
        // Error text takes priority over the slow-success message. The count printed is the number
        // of rounds started, e.g. after a first-round success times is 9, giving 1.
        if (rsp.errorMsg != null && rsp.errorMsg.length() != 0) {
            String nw_msg = String.format(
                    "Network error=[%s],time cost=[%d],timeout=[%d],connect retry=[%d]",
                    rsp.errorMsg, rsp.time, timeout, MAX_CONNECTIONS - times);
            Log.e(TAG_GET, nw_msg);
        } else if (rsp.time > timeout) {
            String nw_msg = String.format(
                    "Network time cost[%d > %d],fails retry=[%d]", rsp.time,
                    timeout, MAX_CONNECTIONS - times);
            Log.e(TAG_GET, nw_msg);
        }

        return rsp;
    }


    /*** Post 请求方式* */
    public static HttpResponse httpPost(String url, byte[] param, String proxy, String proxyUserName,String proxyPassword, int timeout,
                                        int retry, int interval, String contentDir) {
        // Follows the same rounds, attempts, budget and success rule as httpGet, but sends param
        // as a fixed-length multipart body before the attempts begin.
        if (timeout <= 3000)
            timeout = 3000;

        long total_s = System.currentTimeMillis();
        long start_t = System.currentTimeMillis();

        HttpResponse rsp = new HttpResponse();
        int times = MAX_CONNECTIONS;
        while (times-- > 0) {
            rsp = new HttpResponse();
            try {
                HttpURLConnection connection;
                HttpsURLConnection.setDefaultSSLSocketFactory(noSSLv3Factory);
                URL urlObj = new URL(url);
                Proxy proxyObj = getProxy(proxy);
                if (proxyObj == Proxy.NO_PROXY) {
                    connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlObj.openConnection());
                } else {
                    connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlObj.openConnection(proxyObj));
                    if (proxyUserName.length() != 0) {
                        if (proxyObj.type() == Proxy.Type.HTTP) {
                            String encode = Base64.encodeToString((proxyUserName + ":" + proxyPassword).getBytes(), android.util.Base64.NO_WRAP);
                            connection.setRequestProperty("Proxy-Authorization", "Basic " + encode);
                            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ){
                                Authenticator.setDefault(new ProxyAuthenticator(((InetSocketAddress) proxyObj.address()).getHostName(), ((InetSocketAddress) proxyObj.address()).getPort(), proxyUserName, proxyPassword));
                            }
                        }
                    }
                }
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.setRequestProperty("Accept", "*/*");
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (url.startsWith("https") || url.startsWith("HTTPS")) {
                    HttpsURLConnection.setDefaultSSLSocketFactory(noSSLv3Factory);
                    ((HttpsURLConnection) connection).setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
                }
                connection.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + Boundary);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");

                // Declares the exact byte count, so the body streams unbuffered with
                // Content-Length equal to param.length; this must precede getOutputStream.
                connection.setFixedLengthStreamingMode(param.length);
                /** 如果是发送二进制流文件数据包* */
                try {
                    // Writing the body connects and sends the request here, before the loop below.
                    // A write failure disconnects and rethrows, so the outer catch records it and
                    // the next round starts over with a new connection.
                    OutputStream os = connection.getOutputStream();
                    try {
                        os.write(param);

                        os.flush();
                    } finally {
                        os.close();
                    }
                } catch (IOException e) {
                    connection.disconnect();
                    throw e;
                }
                BufferedInputStream bis = null;
                int i;
                // The body was already sent, so connect has no further effect and getResponseCode
                // reads the reply.
                for (i = 0; i < retry; i++) {
                    try {
                        connection.connect(); // 连接,发送post请求
                        rsp.responseCode = connection.getResponseCode();
                        if (rsp.responseCode >= 200 && rsp.responseCode < 300 || rsp.responseCode == 404) {
                            // 分配接受缓冲区.
                            if (rsp.responseCode == 404) {
                                InputStream es = connection.getErrorStream();
                                bis = new BufferedInputStream(
                                        es != null ? es : new ByteArrayInputStream(new byte[0]));
                            } else {
                                bis = new BufferedInputStream(
                                        connection.getInputStream());
                            }
                            rsp.content = readContent(bis, contentDir);
                            if (contentDir != null) {
                                rsp.contentFile = contentDir + File.separator + CONTENTFILE;
                            }
                        }
                        break;

                    } catch (java.net.SocketTimeoutException e) {
                        rsp.errorMsg = e.getMessage();
                        rsp.errorCode = HttpResponse.ERROR_TIMEOUT;
                        Log.e(TAG_POST, "Exception:", e);
                    } finally {
                        if (bis != null) {
                            try {
                                bis.close();
                            } catch (IOException e) {
                                Log.e(TAG_POST, "finally", e);
                            }
                        }

                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
                if (i < retry) {
                    rsp.errorMsg = null;
                    rsp.errorCode = HttpResponse.NO_ERROR;
                    long stop_t = System.currentTimeMillis();
                    Log.d(TAG_POST, String.format("Success,round[%d], max retry [%d],timeout=[%d],cost=[%d]", i, retry, timeout, stop_t - total_s));
                    break;
                }
            } catch (java.io.EOFException e) {
                rsp.errorMsg = e.getMessage();
                rsp.errorCode = HttpResponse.ERROT_OTHERS;
            } catch (IOException e) {
                rsp.errorMsg = e.getMessage();
                rsp.errorCode = HttpResponse.ERROT_OTHERS;
            }

            long this_t = System.currentTimeMillis();
            if (this_t - total_s > (timeout * retry)) {
                break;
            }
        }

        long stop_s = System.currentTimeMillis();
        rsp.time = stop_s - total_s;
        if (rsp.errorMsg != null && rsp.errorMsg.length() != 0) {
            String nw_msg = String.format(
                    "Network error=[%s],time cost=[%d],timeout=[%d],connect retry=[%d]",
                    rsp.errorMsg, rsp.time, timeout, MAX_CONNECTIONS - times);
            Log.e(TAG_POST, nw_msg);
        } else if (rsp.time > timeout) {
            String nw_msg = String.format(
                    "Network time cost[%d > %d],fails retry=[%d]", rsp.time,
                    timeout, MAX_CONNECTIONS - times);
            Log.e(TAG_POST, nw_msg);
        }

        return rsp;
    }


    /**
     * Returns the body as bytes, or null when it was written to contentDir/contentfile; a read
     * failure is thrown to the caller.
     */
    private static byte[] readContent(InputStream is, String contentDir)
            throws IOException {
        // 0x50 is 80 bytes; it serves both as the in-memory stream's initial capacity and as the
        // chunk size for each read.
        int _1K = 0x50; // 80b buffer
        OutputStream os;
        // A null or empty contentDir keeps the body in memory; otherwise it goes to
        // contentDir/contentfile. Callers set contentFile whenever contentDir is non-null, so an
        // empty string yields both bytes and a contentFile path.
        if (contentDir == null || contentDir.length() <= 0)
            os = new ByteArrayOutputStream(_1K);
        else {
            os = new FileOutputStream(new File(contentDir, CONTENTFILE));
        }
        byte[] buffer = new byte[_1K];
        int size = buffer.length;

        try {
            while (true) {
                // Copies until read returns -1; a 200-byte body arriving in full chunks takes
                // reads of 80, 80 and 40.
                int k = is.read(buffer, 0, size);
                if (k == -1)
                    break;
                os.write(buffer, 0, k);
            }
        } catch (Exception e) {
            os.close();
            throw e;
        }
        byte[] bytes = null;
        // Only the in-memory case produces bytes; the file case returns null.
        if (os instanceof ByteArrayOutputStream) {
            bytes = ((ByteArrayOutputStream) os).toByteArray();
        }
        os.close();

        return bytes;
    }


    /**
     * Replaces the file at filePath with bfile. It returns silently if an existing file cannot be
     * deleted, and prints I/O errors instead of throwing them, so the caller cannot tell whether
     * the write happened.
     */
    private static void saveToFile(byte[] bfile, String filePath) {
        BufferedOutputStream bos = null;
        File file = new File(filePath);
        if (file.exists()) {
            // 如果文件存在，先将其删除
            if (!file.delete()) {
                return;
            }
        }

        try {
            // FileOutputStream on the next line also creates a missing file, so the result of
            // createNewFile does not affect the write.
            file.createNewFile();
            bos = new BufferedOutputStream(new FileOutputStream(file));
            bos.write(bfile);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
