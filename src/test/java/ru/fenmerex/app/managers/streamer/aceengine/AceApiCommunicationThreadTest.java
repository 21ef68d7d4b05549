/*
 * Plays the engine's side of the Ace API text dialogue over a loopback socket. setUp opens a
 * server socket on a free port, starts the thread with the content id and that port, accepts its
 * connection and reads its HELLOBG greeting. Each test then writes CRLF-ended engine lines and
 * reads the thread's replies. outcome() waits until the thread's promise resolves with a URL or
 * rejects with a Failure. The file also checks how AceApiMessage and ErrorEvent split their text.
 */
package ru.fenmerex.app.managers.streamer.aceengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.jdeferred.Promise;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import ru.fenmerex.app.TestUtil;

@RunWith(RobolectricTestRunner.class)
public class AceApiCommunicationThreadTest {
    private ServerSocket mEngine;
    private Socket mPeer;
    private BufferedReader mIn;
    private PrintWriter mOut;
    private AceApiCommunicationThread mThread;
    /**
     * Holds whichever value the promise reports, the resolved URL or the Failure; it is atomic
     * because the thread sets it and the test reads it.
     */
    private final AtomicReference<Object> mOutcome = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which the thread is given below.
        mEngine = new ServerSocket(0);
        mThread = new AceApiCommunicationThread("a1b2", "contentid", mEngine.getLocalPort());
        mThread.getPromise().done(mOutcome::set).fail(mOutcome::set);
        mThread.start();
        mPeer = mEngine.accept();
        // ISO-8859-1 maps each byte to one char, so the lines compare as plain text.
        mIn = new BufferedReader(new InputStreamReader(mPeer.getInputStream(), "ISO-8859-1"));
        mOut = new PrintWriter(mPeer.getOutputStream(), true);
        // The greeting comes before anything else, so every test starts right after it.
        assertEquals("HELLOBG version=4", mIn.readLine());
    }

    @After
    public void tearDown() throws Exception {
        mPeer.close();
        mEngine.close();
    }

    private Object outcome() {
        TestUtil.waitUntil(() -> mOutcome.get() != null);
        return mOutcome.get();
    }

    @Test
    public void handshakeStartsTheContentAndResolvesItsUrl() throws Exception {
        mOut.print("HELLOTS version=3 key=abc\r\n");
        mOut.flush();
        // SHA-1 of the challenge and the key, behind the key's prefix
        StringBuilder sha1 = new StringBuilder();
        // The key "abc" from HELLOTS is joined with the key string, digested, and written as
        // lowercase hex, two digits per byte.
        for (byte b : MessageDigest.getInstance("SHA-1").digest("abcYOUR_ACE_API_KEY".getBytes("ISO-8859-1")))
            sha1.append(String.format("%02x", b));
        assertEquals("READY key=YOUR_ACE_API_KEY-" + sha1, mIn.readLine());
        mOut.print("AUTH 1\r\n");
        mOut.flush();
        // The first constructor argument, a1b2, is the one sent with START PID.
        assertEquals("START PID a1b2 0", mIn.readLine());
        // The engine sends the URL percent-encoded; %3A must come back decoded as ':' in the
        // resolved value.
        mOut.print("START url=http%3A//127.0.0.1:6878/content/a1b2\r\n");
        mOut.flush();

        assertEquals("http://127.0.0.1:6878/content/a1b2", outcome());
        mOut.print("STOP\r\n");
        mOut.flush();
        // A later failure leaves the resolved promise as it was
        assertEquals("STOP", mIn.readLine());
        assertEquals("SHUTDOWN", mIn.readLine());
        assertEquals(Promise.State.RESOLVED, mThread.getPromise().state());
    }

    @Test
    public void notReadyRejects() {
        mOut.print("NOTREADY\r\n");
        mOut.flush();
        assertEquals(AceApiCommunicationThread.Failure.NOT_READY_COMMAND, outcome());
    }

    @Test
    public void errorStatusRejectsAndPostsTheEnginesMessage() throws Exception {
        // ErrorEvent is an inner class, so it needs the thread as its enclosing instance. The id
        // is the field after "main:err", and the rest, semicolons included, is the message.
        AceApiCommunicationThread.ErrorEvent event = mThread.new ErrorEvent("main:err;7;no peers;at all");
        assertEquals("7", event.getErrorId());
        assertEquals("no peers;at all", event.getErrorMessage());

        mOut.print("STATUS main:err;7;no peers\r\n");
        mOut.flush();
        assertEquals(AceApiCommunicationThread.Failure.ERROR_COMMAND, outcome());

        // An error status with no arguments leaves the dialogue going
        mOut.print("STATUS main:err\r\nSTOP\r\n");
        mOut.flush();
        // Only SHUTDOWN follows the STOP here, and it comes after the rejection.
        assertEquals("SHUTDOWN", mIn.readLine());
    }

    @Test
    public void closedConnectionRejects() throws Exception {
        // Closing the engine's end makes the thread's read reach end of stream, which rejects with
        // CONNECTION_CLOSED.
        mPeer.close();
        assertEquals(AceApiCommunicationThread.Failure.CONNECTION_CLOSED, outcome());
    }

    @Test
    public void silentEngineTimesOut() {
        // The handshake watchdog is armed from the thread, so the clock moves until it fires
        TestUtil.waitUntil(() -> {
            // Each pass moves the main looper's clock 31 seconds, so a watchdog posted after an
            // earlier pass still gets its time to fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            return mOutcome.get() != null;
        });
        assertEquals(AceApiCommunicationThread.Failure.TIMED_OUT, mOutcome.get());
    }

    @Test
    public void messagesSplitIntoCommandArgumentsAndKeys() {
        // Arguments split on spaces. "key=ab" is found by its key; "c=d=e" has two '=' signs and
        // gives no value for c; and index 4 lies past the three arguments.
        AceApiMessage message = new AceApiMessage("HELLOTS version=3 key=ab c=d=e");
        assertEquals("HELLOTS", message.getCommand());
        assertEquals("version=3", message.getCommandArg(0));
        assertEquals("ab", message.getCommandArg("key"));
        assertNull(message.getCommandArg("c"));
        assertNull(message.getCommandArg(4));

        AceApiMessage status = new AceApiMessage("STATUS main:prebuf;45;0;0;0;300 x=y");
        // For STATUS the whole rest of the line is one argument, so "x=y" is no key.
        assertEquals("main:prebuf;45;0;0;0;300 x=y", status.getCommandArg(0));
        assertNull(status.getCommandArg("x"));
    }
}
