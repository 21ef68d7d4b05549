/*
 * Writes ISO-8859-1 text lines to a stream, ending each with CRLF and flushing it at once so the
 * peer gets every line without waiting. close() swallows IOException.
 */
package ru.fenmerex.app.managers.streamer.aceengine;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

class SimpleWriter implements Closeable {
    private final OutputStreamWriter mOutputStreamWriter;

    public SimpleWriter(OutputStream outputStream) {
        mOutputStreamWriter = new OutputStreamWriter(outputStream, Charset.forName("ISO-8859-1"));
    }

    @Override
    public void close() {
        try {
            mOutputStreamWriter.close();
        } catch (IOException ignored) {
        }
    }

    public void writeLine(String str) throws IOException {
        mOutputStreamWriter.write(str);
        mOutputStreamWriter.write("\r\n");
        mOutputStreamWriter.flush();
    }
}
