/*
 * Stream helpers: silent closing, draining a stream to its end before closing it, and a buffered
 * copy that reports progress to a CopyListener and lets it cancel. copyStream closes neither
 * stream, so the caller keeps ownership of both.
 */
package com.nostra13.universalimageloader.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils {

    public interface CopyListener {

        boolean onBytesCopied(int current, int total);
    }


    public static void closeSilently(Closeable closeable) {
        try {
            // Any exception from close is swallowed, including the NullPointerException raised for
            // a null argument.
            closeable.close();
        } catch (Exception e) {
        }
    }

    public static void drainAndClose(InputStream input) {
        byte[] buffer = new byte[32 * 1024];
        // Bytes are read and discarded until end of stream. An IOException ends the loop early,
        // and the finally block closes the stream either way.
        try {
            while (input.read(buffer, 0, buffer.length) != -1) ;
        } catch (IOException e) {
        } finally {
            closeSilently(input);
        }
    }

    public static boolean copyStream(InputStream is, OutputStream os, CopyListener listener, int bufferSize)
            throws IOException {
        boolean shouldStop = false;
        int current = 0;
        // available() only counts bytes readable without blocking, so total may be 0 or less than
        // the real length.
        int total = is.available();
        byte[] bytes = new byte[bufferSize];

        shouldStop = shouldStopCopying(listener, current, total);
        if (!shouldStop) {
            int count;
            while ((count = is.read(bytes, 0, bufferSize)) != -1) {
                os.write(bytes, 0, count);
                current += count;
                shouldStop = shouldStopCopying(listener, current, total);
                if (shouldStop) break;
            }
            if (!shouldStop) {
                os.flush();
            }
        }
        // True only when the copy reached end of stream and the output was flushed.
        return !shouldStop;
    }

    /**
     * A stop request from the listener is honoured only below 75% of total, or always when total
     * is 0 (unknown). Past that point the copy runs to the end.
     */
    private static boolean shouldStopCopying(CopyListener listener, int current, int total) {
        return listener != null &&
                !listener.onBytesCopied(current, total) && (total == 0 || (current * 100 / total) < 75);
    }
}
