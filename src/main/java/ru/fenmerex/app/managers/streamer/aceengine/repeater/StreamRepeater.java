/*
 * Re-serves one source stream over local HTTP at /video.mp4 by pairing an HttpServerThread with a
 * RepeaterThread. Each valid GET socket the server accepts is passed to the repeater, which
 * streams source data to it. Once the server's port is known, the local URL is posted to the
 * callback. Both threads stop on their own after 30 seconds with no clients.
 */
package ru.fenmerex.app.managers.streamer.aceengine.repeater;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;

import java.net.Socket;
import java.util.concurrent.TimeUnit;

import ru.fenmerex.app.FenmeRex;

public class StreamRepeater implements HttpServerThread.Callback, RepeaterThread.Callback {
    private static final String TAG = "StreamRepeater";
    public static final String SERVER_RESOURCE = "/video.mp4";
    /**
     * 30,000 ms with zero clients before the auto-stop.
     */
    public static final long NO_CLIENTS_AUTO_STOP_TIMEOUT = TimeUnit.SECONDS.toMillis(30);

    private final HttpServerThread mHttpServerThread;
    private final RepeaterThread mRepeaterThread;
    /**
     * Created on the constructing thread. The auto-stop and the started callback run on that
     * thread's looper.
     */
    private final Handler mHandler = new Handler();
    private Callback mCallback;

    private final Runnable mAutoStopRunnable = new Runnable() {
        @Override
        public void run() {
            // Both threads are interrupted before the callback is told about the auto-stop.
            interrupt();
            if (mCallback != null) {
                mCallback.onStreamRepeaterAutoStop();
            }
        }
    };

    public interface Callback {
        void onStreamRepeaterStarted(Uri connectionUrl);
        void onStreamRepeaterAutoStop();
    }

    public StreamRepeater(String streamSourceUrl, Callback callback) {
        mCallback = callback;

        mHttpServerThread = new HttpServerThread(SERVER_RESOURCE, this);
        mRepeaterThread = new RepeaterThread(streamSourceUrl, this);
    }

    public void interrupt() {
        mHttpServerThread.interrupt();
        mRepeaterThread.interrupt();
    }

    @Override
    public void onClientCountChange(int count) {
        // Any positive count cancels a pending auto-stop and sends an analytics event. This also
        // happens when the count drops from 2 to 1, not only when a player joins.
        if (count > 0) {
            mHandler.removeCallbacks(mAutoStopRunnable);
            FenmeRex.track(new HitBuilders.EventBuilder()
                    .setCategory("goals")
                    .setAction("video player joins stream repeater")
                    .build());
        } else {
            // Stop the repeater when nobody has been connected for a while
            mHandler.postDelayed(mAutoStopRunnable, NO_CLIENTS_AUTO_STOP_TIMEOUT);
        }
    }

    @Override
    public void onHttpServerClientConnected(Socket socket) {
        Log.d(TAG, "Client added to repeater thread");
        // This runs on the HTTP server thread.
        mRepeaterThread.addClient(socket);
    }

    @Override
    public void onHttpServerStarted(int port) {
        if (mCallback != null) {
            final Uri connectionUrl =
                    (new Uri.Builder())
                            .scheme("http")
                            .encodedAuthority("localhost:" + port)
                            .path(SERVER_RESOURCE)
                            .build();

            // onHttpServerStarted runs on the server thread, and posting moves the callback onto
            // the handler's thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onStreamRepeaterStarted(connectionUrl);
                }
            });
        }
    }

    public void start() {
        mHttpServerThread.start();
        mRepeaterThread.start();
        // The auto-stop is armed from the start, so the repeater stops if no player connects
        // within 30 seconds.
        onClientCountChange(0);
    }
}
