/*
 * Reads one source URL and copies each chunk it reads to every registered client output stream, so
 * a single upstream connection feeds many clients. addClient(), which runs on other threads, and
 * run() share mClients under its own monitor, and each change in the count is reported to the
 * callback. Reading stops while there are no clients. interrupt() sets the flag, then 100 ms later
 * the Handler sends a task to a pool thread that closes the input stream and every client stream,
 * so that blocked read() or write() calls fail and run() ends.
 */
package ru.fenmerex.app.managers.streamer.aceengine.repeater;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

class RepeaterThread extends Thread {
    private final static String TAG = "RepeaterThread";
    /**
     * Delay in milliseconds between interrupt() and forcibly closing the streams.
     */
    private static final int SOCKET_SHUTDOWN_DELAY = 100;
    private static final int READ_BUFFER_SIZE = 8 * 1024;
    /**
     * Also used as the lock for adding and removing clients and for writing to them.
     */
    private final List<OutputStream> mClients = new ArrayList<>();
    private final String mStreamSourceUrl;
    /**
     * Assigned by run() and closed from the shutdown task on another thread.
     */
    private InputStream mInputStream = null;

    /**
     * Bound to the looper of the constructing thread, so the constructor must run on a Looper
     * thread.
     */
    private final Handler mHandler = new Handler();

    private final Runnable mSocketShutdownRunnable = new Runnable() {
        @Override
        public void run() {
            final Runnable closeStreamsAsync = new Runnable() {
                @Override
                public void run() {
                    // Try to close input stream
                    try {
                        IOUtils.closeQuietly(mInputStream);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    // Try to close all streams, so threads waiting on write() method will be closed
                    try {
                        // The loop iterates over a snapshot, and the outer catch handles any
                        // failure while copying the list.
                        ArrayList<OutputStream> clientsStreamsCopy = new ArrayList<>(mClients);
                        for (OutputStream clientOutputStream : clientsStreamsCopy) {
                            try {
                                IOUtils.closeQuietly(clientOutputStream);
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                            }
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            };

            // The closing runs on a pool thread so that a blocking close() does not hold up the
            // handler's thread.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(closeStreamsAsync);
        }
    };

    private Callback mCallback;

    public interface Callback {
        void onClientCountChange(int count);
    }

    private void triggerOnClientCountChange(int count) {
        if (mCallback != null) {
            mCallback.onClientCountChange(count);
        }
    }

    public RepeaterThread(String streamSourceUrl, Callback callback) {
        mStreamSourceUrl = streamSourceUrl;
        mCallback = callback;
    }

    public void addClient(Socket client) {
        try {
            // Only the output stream is kept. If getting it throws, the client is dropped and no
            // count change is reported.
            OutputStream clientOutputStream = client.getOutputStream();
            synchronized (mClients) {
                mClients.add(clientOutputStream);
                // The callback is called while the lock is held, on the thread that called
                // addClient().
                triggerOnClientCountChange(mClients.size());
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    public void interrupt() {
        super.interrupt();
        // Force closing all sockets after 0.1 sec
        mHandler.postDelayed(mSocketShutdownRunnable, SOCKET_SHUTDOWN_DELAY);
    }

    @Override
    public void run() {
        try {
            Log.d(TAG, "Initializing streaming of " + mStreamSourceUrl);
            // The connection to the source is opened on this thread, and its failure goes to the
            // IOException handler.
            mInputStream = (new URL(mStreamSourceUrl)).openStream();

            byte[] buffer = new byte[READ_BUFFER_SIZE];
            int bytesReaded;
            while (!isInterrupted()) {
                // Not reading data if no clients
                if (mClients.size() == 0) {
                    try {
                        // Sleeping because we can overload CPU in this way, doing nothing
                        TimeUnit.MILLISECONDS.sleep(50);
                    } catch (InterruptedException ignored) {
                        // The interrupted flag is cleared by the exception, so stop here
                        break;
                    }
                    continue;
                }

                // With an 8192-byte buffer, read() blocks until it returns at least one byte or -1
                // at end of stream.
                bytesReaded = mInputStream.read(buffer);

                // Writing data to clients
                if (bytesReaded > 0) {
                    synchronized (mClients) {
                        Iterator<OutputStream> iterator = mClients.iterator();
                        while (iterator.hasNext()) {
                            OutputStream clientOutputStream = iterator.next();
                            try {
                                // Writes run under the lock in list order, so addClient() waits
                                // until a chunk has reached every client.
                                clientOutputStream.write(buffer, 0, bytesReaded);
                            } catch (IOException e) {
                                // A client whose write fails is removed through the iterator. With
                                // two clients and one failure, the callback receives 1.
                                iterator.remove();
                                triggerOnClientCountChange(mClients.size());
                            }

                        }
                    }
                } else if (bytesReaded == -1) {
                    // End of the source stream is treated as an error and ends the loop through
                    // the catch block.
                    throw new IOException("Input stream closed unexpectedly");
                }
            }

        } catch (IOException e) {
            Log.w(TAG, "Got IOException", e);
        } finally {
            Log.d(TAG, "Streaming ended");
            // Client streams are closed but left in the list, and no count change is reported
            // here.
            IOUtils.closeQuietly(mInputStream);
            synchronized (mClients) {
                for (OutputStream outputStream : mClients) {
                    IOUtils.closeQuietly(outputStream);
                }
            }
        }
    }
}
