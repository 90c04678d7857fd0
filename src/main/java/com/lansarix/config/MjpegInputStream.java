package com.lansarix.config;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Reads the JPEG frames of a multipart/x-mixed-replace (MJPEG) HTTP stream. A dropped or ended
 * stream throws SocketException.
 */
public class MjpegInputStream extends DataInputStream {
    private static final String CONTENT_LENGTH = "content-length:";

    public MjpegInputStream(InputStream in) {
        super(new BufferedInputStream(in, 64 * 1024));
    }

    /**
     * Opens the stream, or returns null when it can't.
     */
    public static MjpegInputStream read(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            return new MjpegInputStream(conn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the next JPEG: the part's Content-Length when given, else SOI (FF D8) .. EOI (FF D9).
     */
    public byte[] readMjpegFrame() throws IOException {
        try {
            return readFrame();
        } catch (SocketTimeoutException e) {
            // nothing within the read timeout: the car is gone though the link never closed
            throw new SocketException("MJPEG stream stalled");
        }
    }

    private byte[] readFrame() throws IOException {
        // part boundary and headers, up to the SOI marker
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int prev = next();
        int b = next();
        while (!(prev == 0xFF && b == 0xD8)) {
            head.write(prev);
            prev = b;
            b = next();
        }
        int length = contentLength(head.toString("ISO-8859-1"));
        if (length > 2) {
            byte[] frame = new byte[length];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xD8;
            for (int off = 2, n; off < length; off += n) {
                if ((n = read(frame, off, length - off)) < 0) {
                    throw new SocketException("MJPEG stream ended");
                }
            }
            return frame;
        }
        // no length: up to EOI
        ByteArrayOutputStream frame = new ByteArrayOutputStream(64 * 1024);
        frame.write(0xFF);
        frame.write(0xD8);
        for (prev = 0; ; prev = b) {
            frame.write(b = next());
            if (prev == 0xFF && b == 0xD9) {
                break;
            }
        }
        return frame.toByteArray();
    }

    // next byte; the end of the stream is a dropped connection
    private int next() throws IOException {
        int b = read();
        if (b < 0) {
            throw new SocketException("MJPEG stream ended");
        }
        return b;
    }

    // the last Content-Length in the part headers, -1 when none
    private static int contentLength(String head) {
        int i = head.toLowerCase().lastIndexOf(CONTENT_LENGTH);
        if (i < 0) {
            return -1;
        }
        int end = head.indexOf('\n', i);
        try {
            return Integer.parseInt(head.substring(i + CONTENT_LENGTH.length(),
                    end < 0 ? head.length() : end).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
