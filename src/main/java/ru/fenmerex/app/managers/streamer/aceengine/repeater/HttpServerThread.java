/*
 * A minimal HTTP server on a port picked by the system. It serves one request at a time and hands
 * a client socket to its callback only for a GET on the configured resource, with the 200 headers
 * already written. run() opens the server socket, reports its port, then loops on
 * acceptHttpGetRequest() until interrupted. A HEAD request gets only headers, another method gets
 * 501, and another path or a blacklisted client gets 404; all of those sockets are closed.
 * interrupt() closes the shared server socket to break out of the blocking accept().
 */
package ru.fenmerex.app.managers.streamer.aceengine.repeater;

import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

class HttpServerThread extends Thread {
    private static final String TAG = "HttpServerThread";
    /**
     * 3000 ms read timeout, applied only while the request headers are read.
     */
    private static final int SOCKET_READ_TIMEOUT = 3000;

    private final String mResourceUrl;
    private final Callback mCallback;
    /**
     * volatile because run() assigns it on this thread and interrupt() reads it from another
     * thread.
     */
    private volatile ServerSocket mServerSocket;

    public interface Callback {
        void onHttpServerStarted(int port);
        void onHttpServerClientConnected(Socket socket);
    }

    public HttpServerThread(String resourceUrl, Callback callback) {
        mResourceUrl = resourceUrl;
        mCallback = callback;
    }

    @Nullable
    private Socket acceptHttpGetRequest(ServerSocket serverSocket, String resourceUrl) {
        // isValid decides in the finally block whether the socket is closed. Only a valid GET
        // leaves it open, and the caller then owns it.
        boolean isValid = false;
        Socket clientSocket = null;
        StringBuilder headers = new StringBuilder();

        try {
            // accept() does not react to interrupt() alone. interrupt() closes the server socket,
            // which ends it.
            clientSocket = serverSocket.accept();

            // Set timeouts
            int oldTimeout = clientSocket.getSoTimeout();
            clientSocket.setSoTimeout(SOCKET_READ_TIMEOUT);

            InputStream clientInputStream = clientSocket.getInputStream();
            // This reader is never closed, because closing it would close the socket. It decodes
            // with the platform default charset.
            BufferedReader lineReader = new BufferedReader(new InputStreamReader(clientInputStream));
            String line;
            // The flags are set by any header line that starts with GET or HEAD, not only by the
            // request line.
            boolean hasGet = false, hasHead = false, matchPathOnRequestLine = false;

            do {
                if (isInterrupted()) {
                    return null;
                }

                // A read that waits longer than SOCKET_READ_TIMEOUT throws SocketTimeoutException,
                // an IOException, so the method returns null and the socket is closed.
                line = lineReader.readLine();

                if (line == null) {
                    Log.w(TAG, "Remote client close connection without sending http headers");
                    return null;
                }

                headers.append(line);
                headers.append("\n");

                if (line.startsWith("GET")) {
                    hasGet = true;
                    // This is a prefix match. "GET /video.mp4 HTTP/1.1" and "GET /video.mp4?x=1
                    // HTTP/1.1" both set the flag.
                    if (line.startsWith("GET " + resourceUrl)) {
                        matchPathOnRequestLine = true;
                    }
                } else if (line.startsWith("HEAD")) {
                    hasHead = true;
                    if (line.startsWith("HEAD " + resourceUrl)) {
                        matchPathOnRequestLine = true;
                    }
                }
            } while (!line.isEmpty());

            Log.d(TAG, "Headers received");

            boolean isBlackListedRequest = isBlackListedRequest(headers.toString());

            // Send http headers
            if (!hasGet && !hasHead) {
                sendHeaders(clientSocket,
                        "HTTP/1.1 501 Not Implemented",
                        "Allow: GET, HEAD",
                        "Connection: close");
            } else if (matchPathOnRequestLine && !isBlackListedRequest) {
                sendHeaders(clientSocket,
                        "HTTP/1.1 200 OK",
                        "Content-type: application/octet-stream",
                        "Cache-Control: no-cache",
                        "Server: " + HttpServerThread.class.getSimpleName(),
                        "Accept-Ranges: none",
                        "Connection: close");
            } else {
                sendHeaders(clientSocket,
                        "HTTP/1.1 404 Not Found",
                        "Connection: close");
            }
            // A matching HEAD request got the 200 headers above but leaves isValid false, so its
            // socket is closed in finally.
            if (hasGet && matchPathOnRequestLine && !isBlackListedRequest) {
                // restore previous timeout
                clientSocket.setSoTimeout(oldTimeout);
                isValid = true;
                Log.d(TAG, "Got valid GET request");
                Log.wtf(TAG, headers.toString());
            } else {
                Log.v(TAG, headers.toString());
            }
        } catch (IOException e) {
            Log.w(TAG, e);
            return null;
        } finally {
            if (!isValid) {
                IOUtils.closeQuietly(clientSocket);
            }
        }
        return isValid ? clientSocket : null;
    }

    private boolean isBlackListedRequest(String requestHeaders) {
        class CaseInsensitiveAnywhereMatcher {
            private final String mStr;

            public CaseInsensitiveAnywhereMatcher(String str) {
                mStr = str;
            }

            /**
             * The pattern is compiled on every call. find() searches the whole header text, and
             * because "." does not match a newline, the agent name must be on the User-Agent line.
             */
            boolean match(String regex) {
                Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                return pattern.matcher(mStr).find();
            }
        }

        CaseInsensitiveAnywhereMatcher matcher = new CaseInsensitiveAnywhereMatcher(requestHeaders);

        // MXPlayer requests without Icy-MetaData are rejected
        if (matcher.match("User-Agent:.*MXPlayer") && !matcher.match("Icy-MetaData")) {
            return true;
        }

        // Dalvik user agent with keep-alive and gzip is rejected
        if (matcher.match("User-Agent:.*Dalvik") &&
                requestHeaders.contains("Connection: Keep-Alive") &&
                requestHeaders.contains("Accept-Encoding: gzip")) {
            return true;
        }

        return false;
    }

    private void sendHeaders(Socket clientSocket, String... http_headers) throws IOException {
        OutputStream clientOutputStream = clientSocket.getOutputStream();
        // The writer is flushed but not closed, because closing it would close the socket.
        OutputStreamWriter clientOutputStreamWriter = new OutputStreamWriter(
                clientOutputStream,
                Charset.forName("ISO-8859-1")
        );
        for (String line : http_headers) {
            clientOutputStreamWriter.write(line);
            clientOutputStreamWriter.write("\r\n");
        }
        // The extra CRLF is the blank line that ends the header block.
        clientOutputStreamWriter.write("\r\n");
        clientOutputStreamWriter.flush();
        Log.d(TAG, "Headers sended");
    }

    @Override
    public void interrupt() {
        super.interrupt();
        // Closing the server socket makes a blocked accept() throw an IOException, which run()
        // catches, ending the loop.
        IOUtils.closeQuietly(mServerSocket);
    }

    @Override
    public void run() {
        ServerSocket serverSocket = null;

        try {
            // Port 0 lets the system choose a free port.
            serverSocket = mServerSocket = new ServerSocket(0);

            // Send callback
            if (mCallback != null) {
                mCallback.onHttpServerStarted(serverSocket.getLocalPort());
            }

            while (!isInterrupted()) {
                Socket clientSocket = acceptHttpGetRequest(serverSocket, mResourceUrl);

                if (clientSocket != null) {
                    Log.d(TAG, "Got new http connection");

                    if (mCallback != null) {
                        // The callback runs on this server thread, and the next accept() waits
                        // until it returns.
                        mCallback.onHttpServerClientConnected(clientSocket);
                    }
                }
            }

        } catch (IOException e) {
            // This is also reached when interrupt() closes the server socket.
            Log.w(TAG, e);
        } finally {
            IOUtils.closeQuietly(serverSocket);
        }
    }
}
