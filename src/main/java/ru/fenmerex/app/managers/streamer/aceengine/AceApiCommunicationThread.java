/*
 * Talks to a local engine over a line-based TCP protocol on the given port and reports through a
 * jdeferred promise: resolved with the stream URL, rejected with a Failure, notified with State
 * values. run() sends HELLOBG, answers HELLOTS with READY and a SHA-1 response key, answers AUTH
 * with START built from source and type, and resolves on the engine's START reply. It then keeps
 * reading STATUS lines that become progress states and EventBus events. A watchdog on mHandler
 * rejects with TIMED_OUT when a step gets no reply in time, and interrupt() closes the socket
 * shortly after so the blocking read in run() ends.
 */
package ru.fenmerex.app.managers.streamer.aceengine;

import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.SilentDeferredObject;

public class AceApiCommunicationThread extends Thread {
    /**
     * Hashed with the engine's challenge in getResponseKey; the part before its first '-' is also
     * sent unhashed as the response prefix.
     */
    private static final String API_KEY = "YOUR_ACE_API_KEY";
    /**
     * Milliseconds between interrupt() and closing the socket, since postDelayed takes
     * milliseconds.
     */
    private static final long SOCKET_SHUTDOWN_DELAY = 200;

    /**
     * Settled from both the reader thread and the watchdog on mHandler's thread;
     * onWatchdogTriggered is synchronized and checks isPending first.
     */
    private final Deferred<String, Failure, State> mDeferred = new SilentDeferredObject<>();

    private final String mSource;
    private final String mType;
    private final int mPort;

    /**
     * Binds to the looper of the thread that constructs this object, so construction must happen
     * on a looper thread; the watchdog and socket shutdown run there.
     */
    private final Handler mHandler = new Handler();
    private Socket mSocket = null;

    /**
     * Set once any line arrives; at loop end it decides whether SHUTDOWN is sent.
     */
    private boolean mEngineAlive = false;
    /**
     * Set on the engine's START reply; at loop end it decides whether STOP is sent.
     */
    private boolean mEngineStarted = false;

    public enum Failure {CONNECTION_CLOSED, ERROR_COMMAND, STOP_COMMAND, NOT_READY_COMMAND, SHUTDOWN_COMMAND, TIMED_OUT, EXCEPTION}

    /**
     * Posted sticky on EventBus for a main:err STATUS, so a subscriber that registers later still
     * receives the latest one.
     */
    public class ErrorEvent {
        private String[] mMainStatusArgs = new String[0];

        ErrorEvent(String status) {
            for (String element : status.split("\\|")) {
                if (element.startsWith("main:err;")) {
                    // The limit of 3 keeps any ';' inside the message: "main:err;7;a;b" gives
                    // ["main:err", "7", "a;b"], so the id is "7" and the message "a;b".
                    mMainStatusArgs = element.split(";", 3);
                    break;
                }
            }
        }

        @Nullable
        public String getErrorId() {
            return getMainStatusArg(0);
        }

        @Nullable
        public String getErrorMessage() {
            return getMainStatusArg(1);
        }

        @Nullable
        protected String getMainStatusArg(int arg) {
            // Event name have index 0.
            ++arg;
            // Indexes are shifted by one past the event name; negative or too-large requests give
            // null, and an empty array (no main:err segment) gives null for every index.
            if (arg > 0 && arg < mMainStatusArgs.length) {
                return mMainStatusArgs[arg];
            } else {
                return null;
            }
        }
    }

    /**
     * Reads the first '|'-separated segment starting with "main:", splits it on ';' and takes the
     * status name from after the colon.
     */
    private class Status {
        private String[] mMainStatusArgs;
        private String mMainStatus;

        private Status(String status) {
            String[] elements = status.split("\\|");
            for (String element : elements) {
                if (element.startsWith("main:")) {
                    mMainStatusArgs = element.split(";");

                    if (mMainStatusArgs.length > 0) {
                        // "main:prebuf" splits into ["main", "prebuf"], so the status name is
                        // "prebuf"; a segment without a second colon part leaves the name null.
                        String statusString[] = mMainStatusArgs[0].split(":");
                        if (statusString.length >= 2) {
                            mMainStatus = statusString[1];
                        }
                    }

                    break;
                }
            }
        }

        @Nullable
        protected String getMainStatus() {
            return mMainStatus;
        }

        @Nullable
        protected String getMainStatusArg(int arg) {
            // Status name have index 0.
            ++arg;
            if (arg > 0 && arg < mMainStatusArgs.length) {
                return mMainStatusArgs[arg];
            } else {
                return null;
            }
        }
    }

    /**
     * With the name-shift in getMainStatusArg, progress is the 2nd ';' field, speed the 6th and
     * peers the 9th of the main: segment.
     */
    public class PrebufEvent extends Status {
        PrebufEvent(String status) {
            super(status);
        }

        @Nullable
        public String getPeers() {
            return getMainStatusArg(7);
        }

        @Nullable
        public String getProgress() {
            return getMainStatusArg(0);
        }

        @Nullable
        public String getSpeed() {
            return getMainStatusArg(4);
        }
    }

    public enum State {OPENING_CONNECTION, STREAM_STARTING, STREAM_PREBUFFERIZATION, WAITNG_FOR_RESPONSE}

    /**
     * Applied after HELLOBG and after READY, each time restarting the countdown.
     */
    private static final long HANDSHAKE_TIMEOUT = TimeUnit.SECONDS.toMillis(30);

    /**
     * Applied after START is sent; the engine's START reply disarms it.
     */
    private static final long START_TIMEOUT = TimeUnit.MINUTES.toMillis(60);

    private static final String TAG = "AceApiCommThread";

    public AceApiCommunicationThread(String source, String type, int port) {
        super(AceApiCommunicationThread.class.getSimpleName());
        mSource = source;
        mType = type;
        mPort = port;
    }

    /**
     * Removing the pending watchdog first keeps at most one armed, so each protocol step restarts
     * the timeout instead of adding a second one.
     */
    private void armWatchdog(long delay) {
        disarmWatchdog();
        mHandler.postDelayed(mWatchdogRunnable, delay);
    }

    private void disarmWatchdog() {
        mHandler.removeCallbacks(mWatchdogRunnable);
    }

    /**
     * Lowercase hex, high nibble first, two chars per byte; the & 255 drops sign extension, so
     * byte -1 becomes 255 and prints as "ff".
     */
    private String encodeHexString(byte[] data) {
        char[] hexDigits = "0123456789abcdef".toCharArray();
        char[] array = new char[data.length * 2];
        for (int i = 0; i < data.length; ++i) {
            int positiveValue = data[i] & 255;
            array[i * 2] = hexDigits[positiveValue >>> 4];
            array[i * 2 + 1] = hexDigits[positiveValue & 15];
        }
        return new String(array);
    }

    /**
     * Pop first part of key separated with `-`.
     */
    private String getApiKeyPrefix(String key) {
        // "abc-def" yields "abc"; a key with no '-' is returned whole.
        int delimiterIndex = key.indexOf("-");
        if (delimiterIndex >= 0) {
            return key.substring(0, delimiterIndex);
        } else {
            return key;
        }
    }

    /**
     * Hashes challenge plus key as ISO-8859-1 bytes with SHA-1 and returns "prefix-hexdigest",
     * where prefix is the key's part before '-'; returns null if SHA-1 is unavailable.
     */
    private String getResponseKey(String challengeKey, String responseKey) {
        String encodedKey = null;

        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            String data = challengeKey + responseKey;
            sha1.update(data.getBytes(Charset.forName("ISO-8859-1")), 0, data.length());

            encodedKey = getApiKeyPrefix(responseKey) + "-" + encodeHexString(sha1.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return encodedKey;
    }

    /**
     * "contentid" becomes "PID <source> 0" and "torrent" becomes "TORRENT <source> 0 0 0 0 0"; any
     * other type throws, which run() turns into a Failure.EXCEPTION rejection.
     */
    private String getStartArguments(String source, String type) throws IOException {
        switch (type) {
            case "contentid":
                return String.format("PID %s 0", source);
            case "torrent":
                return String.format("TORRENT %s 0 0 0 0 0", source);
            default:
                throw new IOException("Invalid type specified. Got `" + type + "` type.");
        }
    }

    private final Runnable mWatchdogRunnable = new Runnable() {
        @Override
        public void run() {
            onWatchdogTriggered();
        }
    };

    /**
     * Hands the close to AsyncTask's pool so it does not run on mHandler's thread; closing a
     * socket makes a read blocked on it throw, ending run().
     */
    private final Runnable mSocketShutdownRunnable = new Runnable() {
        @Override
        public void run() {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        IOUtils.closeQuietly(mSocket);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            });
        }
    };

    /**
     * Acts only while the promise is still pending, so a late watchdog after START or a failure
     * does nothing; interrupt() then schedules the socket close.
     */
    private synchronized void onWatchdogTriggered() {
        if (mDeferred.isPending()) {
            mDeferred.reject(Failure.TIMED_OUT);
            interrupt();
        }
    }

    public Promise<String, Failure, State> getPromise() {
        return mDeferred.promise();
    }

    @Override
    public void interrupt() {
        // The interrupt flag alone does not wake a thread blocked in a socket read, so the delayed
        // socket close is what actually stops run().
        super.interrupt();
        // Close the socket after a short delay, off the calling thread.
        mHandler.postDelayed(mSocketShutdownRunnable, SOCKET_SHUTDOWN_DELAY);
    }

    @Override
    public void run() {
        mDeferred.notify(State.OPENING_CONNECTION);

        Log.d(TAG, Thread.currentThread().getName() + " 1 port " + mPort);

        try {
            // Connection failures throw IOException and end as Failure.EXCEPTION.
            mSocket = new Socket("localhost", mPort);

            SimpleWriter sockWriter = new SimpleWriter(mSocket.getOutputStream());
            SimpleReader sockReader = new SimpleReader(mSocket.getInputStream());

            sockWriter.writeLine("HELLOBG version=4");
            // Armed after sending HELLOBG so a silent engine still ends in TIMED_OUT.
            armWatchdog(HANDSHAKE_TIMEOUT);
            mDeferred.notify(State.WAITNG_FOR_RESPONSE);

            // Ends on interrupt, end of stream, or a NOTREADY, STOP or SHUTDOWN command; the
            // promise stays resolved while STATUS lines keep arriving after START.
            readLoop:
            while (!isInterrupted()) {
                String line = sockReader.readLine();

                if (line == null) {
                    Log.d(TAG, Thread.currentThread().getName() + " read NULL");
                    // When connection to AceEngine closes.
                    mDeferred.reject(Failure.CONNECTION_CLOSED);
                    break;
                }

                // Any received line counts as proof the engine answers, so SHUTDOWN will be sent
                // on exit.
                mEngineAlive = true;

                AceApiMessage message = new AceApiMessage(line);
                String command;

                // EVENT livepos lines are left out of the Crashlytics log.
                if (!line.startsWith("EVENT livepos")) {
                    Crashlytics.log(Log.VERBOSE, TAG, "<<< " + line);
                }

                if (message.getCommand() == null) {
                    continue;
                }

                switch (message.getCommand()) {
                    // AUTH ends the handshake; the start request gets the long START_TIMEOUT.
                    case "AUTH":
                        String authLevel = message.getCommandArg(0);
                        Log.d(TAG, "authenticated with auth level " + authLevel);
                        String startArgs = getStartArguments(mSource, mType);

                        command = "START " + startArgs;
                        sockWriter.writeLine(command);
                        Crashlytics.log(Log.VERBOSE, TAG, ">>> " + command);
                        armWatchdog(START_TIMEOUT);
                        mDeferred.notify(State.WAITNG_FOR_RESPONSE);
                        break;
                    case "HELLOTS":
                        command = "READY";
                        // "HELLOTS key=abc" yields "abc"; with no key the reply is a bare READY.
                        String key = message.getCommandArg("key");
                        if (key != null && !key.isEmpty()) {
                            command += " key=" + getResponseKey(key, API_KEY);
                        }
                        sockWriter.writeLine(command);
                        Crashlytics.log(Log.VERBOSE, TAG, ">>> " + command);
                        armWatchdog(HANDSHAKE_TIMEOUT);
                        mDeferred.notify(State.WAITNG_FOR_RESPONSE);
                        break;
                    // Only getuserdata gets a reply, a fixed USERDATA line; other events are
                    // ignored.
                    case "EVENT":
                        String eventName = message.getCommandArg(0);

                        if (eventName != null) {
                            switch (eventName) {
                                case "getuserdata":
                                    command = "USERDATA [{\"gender\": 1}, {\"age\": 3}]";
                                    sockWriter.writeLine(command);
                                    Crashlytics.log(Log.VERBOSE, TAG, ">>> " + command);
                                    break;
                            }
                        }
                        break;
                    case "NOTREADY":
                        mDeferred.reject(Failure.NOT_READY_COMMAND);
                        break readLoop;
                    // Marks the engine started so STOP is sent on exit, and turns each "%3A" in
                    // the URL back into ':' before resolving.
                    case "START":
                        disarmWatchdog();
                        mEngineStarted = true;
                        String url = message.getCommandArg("url");
                        if (url != null && !url.isEmpty()) {
                            url = url.replace("%3A", ":");
                        }
                        mDeferred.resolve(url);
                        break;
                    case "STATUS":
                        // AceApiMessage keeps the whole STATUS remainder as one argument, so this
                        // is the full '|'-separated status text.
                        String status = message.getCommandArg(0);
                        if (status != null) {
                            if (status.startsWith("main:starting")) {
                                mDeferred.notify(State.STREAM_STARTING);
                            } else if (status.startsWith("main:prebuf")) {
                                mDeferred.notify(State.STREAM_PREBUFFERIZATION);
                                EventBus.getDefault().post(new PrebufEvent(status));
                            } else if (status.startsWith("main:err")) {
                                mDeferred.reject(Failure.ERROR_COMMAND);

                                ErrorEvent event = new ErrorEvent(status);
                                RuntimeException error = new RuntimeException("AceEngine STATUS " + status + " *>"
                                        + event.getErrorMessage() + "<* *>" + event.getErrorId() + "<*");
                                Crashlytics.logException(error);

                                EventBus.getDefault().postSticky(event);
                            }
                        }
                        break;
                    case "STOP":
                        mDeferred.reject(Failure.STOP_COMMAND);
                        break readLoop;
                    case "SHUTDOWN":
                        mDeferred.reject(Failure.SHUTDOWN_COMMAND);
                        break readLoop;
                }
            }

            // Prevents a watchdog firing after the loop has already ended.
            disarmWatchdog();

            if (isInterrupted()) {
                Log.d(TAG, Thread.currentThread().getName() + " INTERRUPTED");
            }

            // The socket may already be closed by the shutdown runnable; otherwise STOP goes out
            // only after a START reply and SHUTDOWN only if the engine ever answered.
            if (!mSocket.isClosed()) {
                if (mEngineStarted) {
                    Log.d(TAG, Thread.currentThread().getName() + " send STOP");
                    sockWriter.writeLine("STOP");
                }
                if (mEngineAlive) {
                    Log.d(TAG, Thread.currentThread().getName() + " send SHUTDOWN");
                    sockWriter.writeLine("SHUTDOWN");
                }
            }

        } catch (IOException e) {
            // Also reached when the delayed socket close breaks a blocked read, and for an unknown
            // type from getStartArguments.
            mDeferred.reject(Failure.EXCEPTION);
        } finally {
            Log.d(TAG, Thread.currentThread().getName() + " FIN ");
            // Runs on every exit path, including the ones where the shutdown runnable also closes
            // the socket.
            IOUtils.closeQuietly(mSocket);
        }
    }
}
