/*
 * Stand-in for com.android.volley.request.SimpleMultiPartRequest (this Volley variant is not
 * served by any registry): sends text parts and files as a multipart/form-data body, calling
 * onProgress while the body is written, and delivers the response body as a String (charset of
 * its Content-Type, else UTF-8).
 */
package com.android.volley.request;

import com.android.volley.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SimpleMultiPartRequest extends StringRequest {

    private static final String CRLF = "\r\n";

    private final List<Part> mParts = new ArrayList<>();
    private final String mBoundary = "----StubVolleyBoundary" + Long.toHexString(System.nanoTime());
    private boolean mFixedStreamingMode;

    public SimpleMultiPartRequest(int method, String url, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    /** Adds a text part, e.g. ("name", "text/plain", "Kim"); the text is sent as UTF-8. */
    public void addMultipartParam(String name, String contentType, String value) {
        mParts.add(new Part(name, contentType, value == null ? "" : value, null));
    }

    /** Adds a file part read from the path when the body is sent; a missing file fails the request. */
    public void addFile(String name, String filePath) {
        mParts.add(new Part(name, null, null, new File(filePath)));
    }

    /** When on, the body length is given up front and the body is streamed, not buffered. */
    public void setFixedStreamingMode(boolean fixedStreamingMode) {
        mFixedStreamingMode = fixedStreamingMode;
    }

    /**
     * Called on the worker thread after each piece of the body is written: bytes sent so far and
     * the whole body's length. Does nothing here; subclasses override it.
     */
    public void onProgress(long transferredBytes, long totalSize) {
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection) throws IOException {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
        if (mFixedStreamingMode) {
            connection.setFixedLengthStreamingMode(bodyLength());
        }
    }

    @Override
    protected void writeBody(HttpURLConnection connection) throws IOException {
        final long total = bodyLength();
        long sent = 0;
        OutputStream out = connection.getOutputStream();
        try {
            byte[] buffer = new byte[8192];
            for (Part part : mParts) {
                byte[] head = part.head(mBoundary);
                out.write(head);
                sent += head.length;
                if (part.file != null) {
                    InputStream in = new FileInputStream(part.file);
                    try {
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            sent += read;
                            onProgress(sent, total);
                        }
                    } finally {
                        in.close();
                    }
                } else {
                    byte[] text = part.value.getBytes(StandardCharsets.UTF_8);
                    out.write(text);
                    sent += text.length;
                }
                out.write(CRLF.getBytes(StandardCharsets.UTF_8));
                sent += CRLF.length();
                onProgress(sent, total);
            }
            byte[] tail = tail();
            out.write(tail);
            sent += tail.length;
            out.flush();
            onProgress(sent, total);
        } finally {
            out.close();
        }
    }

    private long bodyLength() throws IOException {
        long length = tail().length;
        for (Part part : mParts) {
            length += part.head(mBoundary).length + CRLF.length();
            if (part.file != null) {
                if (!part.file.isFile()) {
                    throw new IOException("No such file: " + part.file);
                }
                length += part.file.length();
            } else {
                length += part.value.getBytes(StandardCharsets.UTF_8).length;
            }
        }
        return length;
    }

    private byte[] tail() {
        return ("--" + mBoundary + "--" + CRLF).getBytes(StandardCharsets.UTF_8);
    }

    private static final class Part {
        final String name;
        final String contentType;
        final String value;
        final File file;

        Part(String name, String contentType, String value, File file) {
            this.name = name;
            this.contentType = contentType;
            this.value = value;
            this.file = file;
        }

        byte[] head(String boundary) {
            StringBuilder head = new StringBuilder();
            head.append("--").append(boundary).append(CRLF);
            head.append("Content-Disposition: form-data; name=\"").append(quote(name)).append('"');
            String type;
            if (file != null) {
                head.append("; filename=\"").append(quote(file.getName())).append('"');
                type = URLConnection.guessContentTypeFromName(file.getName());
                if (type == null) {
                    type = "application/octet-stream";
                }
            } else {
                type = contentType == null ? "text/plain" : contentType;
                if (!type.toLowerCase(Locale.US).contains("charset=")) {
                    type += "; charset=UTF-8";
                }
            }
            head.append(CRLF);
            head.append("Content-Type: ").append(type).append(CRLF);
            head.append(CRLF);
            return head.toString().getBytes(StandardCharsets.UTF_8);
        }

        private static String quote(String s) {
            return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", "");
        }
    }
}
