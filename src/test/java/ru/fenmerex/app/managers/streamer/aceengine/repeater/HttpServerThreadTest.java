/*
 * Runs the repeater's HTTP server for the path /video.mp4 and talks raw HTTP to it. setUp starts a
 * server for each test and learns its port through onHttpServerStarted. statusOf sends request
 * lines over a new socket and reads the reply's status line. A socket passed to
 * onHttpServerClientConnected marks a request that goes on to be streamed, so its absence shows a
 * refused or HEAD-only request.
 */
package ru.fenmerex.app.managers.streamer.aceengine.repeater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpServerThreadTest {
    /**
     * The callbacks run on the server's thread; these queues pass the port and the handed-on
     * sockets to the test thread.
     */
    private final BlockingQueue<Integer> mPort = new LinkedBlockingQueue<>();
    private final BlockingQueue<Socket> mHandedOn = new LinkedBlockingQueue<>();
    private int mServerPort;

    @Before
    public void setUp() throws Exception {
        new HttpServerThread("/video.mp4", new HttpServerThread.Callback() {
            @Override
            public void onHttpServerStarted(int port) {
                mPort.add(port);
            }

            @Override
            public void onHttpServerClientConnected(Socket socket) {
                mHandedOn.add(socket);
            }
        }).start();
        // take blocks until the server reports its port, so no request is sent before it listens.
        mServerPort = mPort.take();
    }

    /**
     * Sends the request's lines and returns the reply's status line.
     */
    private String statusOf(String... lines) throws Exception {
        Socket socket = new Socket("localhost", mServerPort);
        OutputStream out = socket.getOutputStream();
        for (String line : lines)
            out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        // The blank line ends the headers, which completes the request.
        out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        // Only the status line is read, and the socket is left open.
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
    }

    @Test
    public void validGetIsAnsweredAndHandedOn() throws Exception {
        // A GET for the served path with an ordinary user agent is answered 200 and handed on
        // within five seconds.
        assertEquals("HTTP/1.1 200 OK", statusOf("GET /video.mp4 HTTP/1.1", "User-Agent: VLC"));
        assertNotNull(mHandedOn.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void otherRequestsAreRefusedAndClosed() throws Exception {
        assertEquals("HTTP/1.1 501 Not Implemented", statusOf("POST /video.mp4 HTTP/1.1"));
        assertEquals("HTTP/1.1 404 Not Found", statusOf("GET /other.mp4 HTTP/1.1"));
        // HEAD is answered but not streamed
        assertEquals("HTTP/1.1 200 OK", statusOf("HEAD /video.mp4 HTTP/1.1"));
        // None of the three requests above, including the HEAD, is handed on.
        assertNull(mHandedOn.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void blacklistedPlayersAreRefused() throws Exception {
        // An MXPlayer user agent alone, or a Dalvik one sent with Keep-Alive and gzip, is refused
        // with 404. The same MXPlayer agent is served when it also sends Icy-MetaData: 1.
        assertEquals("HTTP/1.1 404 Not Found", statusOf("GET /video.mp4 HTTP/1.1", "User-Agent: MXPlayer/1.9"));
        assertEquals("HTTP/1.1 404 Not Found", statusOf("GET /video.mp4 HTTP/1.1", "User-Agent: Dalvik/2.1",
                "Connection: Keep-Alive", "Accept-Encoding: gzip"));
        assertEquals("HTTP/1.1 200 OK", statusOf("GET /video.mp4 HTTP/1.1", "User-Agent: MXPlayer/1.9", "Icy-MetaData: 1"));
    }
}
