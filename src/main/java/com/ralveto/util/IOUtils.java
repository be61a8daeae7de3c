/*
 * Static stream helpers. Both copy methods move data through an 8 KB buffer until read returns -1,
 * and toString holds the whole stream in memory before decoding it. The caller still owns and
 * closes the streams it passes.
 */
package com.ralveto.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/** Stream helpers. None of them closes a stream it is given, except closeQuietly. */
public class IOUtils {

    private static final int BUFFER_SIZE = 8192;

    /** Closes c, ignoring null and any IOException. */
    public static void closeQuietly(Closeable c) {
        // Swallowing the IOException lets this run in a finally block without replacing an
        // exception already thrown.
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // ignored
        }
    }

    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int n;
        // read can return fewer bytes than the buffer holds, so only n are written each time; out
        // is not flushed, so a buffered stream can still hold data on return.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            // The count is a long, so copies larger than 2 GB are counted correctly.
            count += n;
        }
        return count;
    }

    public static long copy(Reader in, Writer out) throws IOException {
        char[] buffer = new char[BUFFER_SIZE];
        long count = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            // This count is in chars, not bytes.
            count += n;
        }
        return count;
    }

    /** Reads the rest of the stream as UTF-8. */
    public static String toString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        // All bytes are read before decoding, so a multi-byte character split across two buffer
        // reads is still decoded whole.
        return out.toString("UTF-8");
    }
}
