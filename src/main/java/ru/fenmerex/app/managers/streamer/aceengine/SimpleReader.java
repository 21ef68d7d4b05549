/*
 * Reads text lines from a stream through a 1024-char buffer, decoding ISO-8859-1 so that each byte
 * maps to exactly one char. close() swallows IOException so that cleanup code needs no try block.
 */
package ru.fenmerex.app.managers.streamer.aceengine;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

class SimpleReader implements Closeable {
    private final static int BUFFER_SIZE = 1024;
    private final BufferedReader mBufferedReader;

    public SimpleReader(InputStream inputStream) {
        mBufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("ISO-8859-1")), BUFFER_SIZE);
    }

    @Override
    public void close() {
        try {
            mBufferedReader.close();
        } catch (IOException ignored) {
        }
    }

    public String readLine() throws IOException {
        return mBufferedReader.readLine();
    }
}
