/*
 * Runs one AceEnginePlayer in a started and bound service. onStartCommand reads the source and
 * type extras and starts a new player. Bound clients reach the service through StreamerBinder and
 * register callbacks, which go to the current player and to any player created later. onDestroy
 * detaches the callbacks, then stops the player.
 */
package ru.fenmerex.app.managers.streamer;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import ru.fenmerex.app.managers.streamer.aceengine.AceEnginePlayer;

public class StreamerService extends Service {
    private static final String TAG = "StreamerService";

    public static final String EXTRA_SOURCE = "source";
    public static final String EXTRA_TYPE = "type";

    private final StreamerBinder mBinder = new StreamerBinder();

    private StreamerCallbacks mCallbacks;

    private AceEnginePlayer mAceEnginePlayer;

    private String mSource;
    private String mType;

    public class StreamerBinder extends Binder {
        public StreamerService getService() {
            return StreamerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        unregisterCallbacks();
        stopAceEnginePlayer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mSource = intent.getStringExtra(EXTRA_SOURCE);
        mType = intent.getStringExtra(EXTRA_TYPE);

        startAceEnginePlayer();

        // If the system kills the service, it is not recreated until another start command
        // arrives.
        return Service.START_NOT_STICKY;
    }

    public void registerCallbacks(StreamerCallbacks callbacks) {
        mCallbacks = callbacks;

        if (mAceEnginePlayer != null)
            mAceEnginePlayer.registerCallbacks(mCallbacks);
    }

    public void startAceEnginePlayer() {
        // Stops the previous player first, so two players never stream at once.
        stopAceEnginePlayer();

        mAceEnginePlayer = new AceEnginePlayer(mSource, mType, getApplicationContext());

        if (mCallbacks != null)
            mAceEnginePlayer.registerCallbacks(mCallbacks);

        mAceEnginePlayer.start();
    }

    public void stopAceEnginePlayer() {
        if (mAceEnginePlayer != null)
            mAceEnginePlayer.stop();
    }

    public void unregisterCallbacks() {
        mCallbacks = null;

        if (mAceEnginePlayer != null)
            mAceEnginePlayer.unregisterCallbacks();
    }
}
