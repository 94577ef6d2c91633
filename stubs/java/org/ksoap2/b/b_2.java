// Stand-in for kSOAP2's transport connection interface (ServiceConnection, short name org.ksoap2.b.b_2).
package org.ksoap2.b;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface b_2 {
    /** Closes the connection. */
    void a() throws IOException;

    void a(String requestMethod) throws IOException;

    void a(String key, String value) throws IOException;

    InputStream b();

    /** The response headers, as org.ksoap2.HeaderProperty items. */
    List c() throws IOException;

    InputStream d() throws IOException;

    OutputStream e() throws IOException;
}
