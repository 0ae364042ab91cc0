package com.miderix.sabnzbdroid.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

/**
 * Writes a multipart/form-data body (RFC 7578) to an output stream, one file part at a time.
 */
public class MultiPartFormOutputStream {
    private static final String CRLF = "\r\n";
    private final OutputStream out;
    private final String boundary;

    public MultiPartFormOutputStream(OutputStream out, String boundary) {
        this.out = out;
        this.boundary = boundary;
    }

    public static String createBoundary() {
        return "----------" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Opens the connection without caches, so the body is sent as written.
     */
    public static URLConnection createConnection(URL url) throws IOException {
        URLConnection urlConn = url.openConnection();
        urlConn.setUseCaches(false);
        return urlConn;
    }

    public static String getContentType(String boundary) {
        return "multipart/form-data; boundary=" + boundary;
    }

    /**
     * Writes one part holding the whole stream, which is then closed.
     */
    public void writeFile(String name, String mimeType, String fileName, InputStream data) throws IOException {
        write("--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + CRLF
                + "Content-Type: " + mimeType + CRLF + CRLF);
        byte[] buffer = new byte[8192];
        int read;
        while ((read = data.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        data.close();
        write(CRLF);
    }

    /**
     * Writes the closing boundary and closes the stream.
     */
    public void close() throws IOException {
        write("--" + boundary + "--" + CRLF);
        out.flush();
        out.close();
    }

    private void write(String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }
}
