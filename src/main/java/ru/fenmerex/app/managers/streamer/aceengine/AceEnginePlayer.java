/*
 * Runs a stream in three stages: AceEngineStarter yields the API port, AceApiCommunicationThread
 * turns it into a stream URL, and StreamRepeater serves that URL, reporting back through
 * onStreamRepeaterStarted. Promise results are posted to mHandler, so callbacks and field updates
 * happen on the looper thread that constructed this object. Failures and a started stream that
 * arrive while no StreamerCallbacks are registered are recorded in mDelayedCallbacks and replayed
 * by registerCallbacks. stop() interrupts every stage that has been created.
 */
package ru.fenmerex.app.managers.streamer.aceengine;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;

import ru.fenmerex.app.managers.streamer.StreamerCallbacks;
import ru.fenmerex.app.managers.streamer.aceengine.repeater.StreamRepeater;

public class AceEnginePlayer implements StreamRepeater.Callback {
    private static final String TAG = "AceEnginePlayer";

    private final Handler mHandler = new Handler();

    private final String mSource;
    private final String mType;
    private final Context mContext;
    /**
     * Holds only the latest unreported outcome; a later failure or success overwrites an earlier
     * one.
     */
    private DelayedCallbacks mDelayedCallbacks = DelayedCallbacks.NO_PENDING_CALLBACKS;

    private StreamerCallbacks mCallbacks;
    private AceEngineStarter mAceEngineStarter;
    private AceApiCommunicationThread mApiCommunicationThread;
    private StreamRepeater mRepeater;

    /**
     * Kept so a success recorded while unregistered can be replayed; stop() clears it.
     */
    private Uri mConnectionUrl;

    /**
     * NO_PENDING_CALLBACKS means nothing to replay; the other two name the outcome
     * registerCallbacks will deliver.
     */
    enum DelayedCallbacks {NO_PENDING_CALLBACKS, DELAYED_SUCCESS, DELAYED_FAILURE}

    public AceEnginePlayer(String source, String type, Context context) {
        mSource = source;
        mType = type;
        mContext = context;
    }

    /**
     * Called on mHandler's thread once the engine reports its API port; each promise callback
     * forwards to mHandler before touching fields or callbacks.
     */
    private void onAceEngineReady(int port) {
        mApiCommunicationThread = new AceApiCommunicationThread(mSource, mType, port);
        mApiCommunicationThread.start();
        mApiCommunicationThread.getPromise().done(new DoneCallback<String>() {
            @Override
            public void onDone(final String streamUrl) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onAceApiStreamStart(streamUrl);
                    }
                });
            }
        }).progress(new ProgressCallback<AceApiCommunicationThread.State>() {
            @Override
            public void onProgress(final AceApiCommunicationThread.State state) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Progress states arriving while no callbacks are registered are dropped,
                        // not replayed.
                        if (mCallbacks != null) {
                            mCallbacks.onAceApiCommunicationThreadStateChange(state);
                        }
                    }
                });
            }
        }).fail(new FailCallback<AceApiCommunicationThread.Failure>() {
            @Override
            public void onFail(final AceApiCommunicationThread.Failure failure) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallbacks != null) {
                            mCallbacks.onAceApiCommunicationThreadFailure(failure);
                        } else {
                            // Replayed later as the generic onStreamFailed, so the specific
                            // Failure value is not kept.
                            mDelayedCallbacks = DelayedCallbacks.DELAYED_FAILURE;
                        }
                    }
                });
            }
        });
    }

    /**
     * Receives the URL from the API thread's resolved promise and starts the repeater that will
     * call onStreamRepeaterStarted.
     */
    public void onAceApiStreamStart(String streamUrl) {
        mRepeater = new StreamRepeater(streamUrl, this);
        mRepeater.start();
    }

    @Override
    public void onStreamRepeaterAutoStop() {
        // Tears down all stages, not only the repeater.
        stop();
    }

    @Override
    public void onStreamRepeaterStarted(Uri connectionUrl) {
        mConnectionUrl = connectionUrl;
        if (mCallbacks != null) {
            mCallbacks.onStreamStarted(connectionUrl);
        } else {
            mDelayedCallbacks = DelayedCallbacks.DELAYED_SUCCESS;
        }
    }

    /**
     * Pending outcomes are delivered immediately, so callbacks must be non-null when one is
     * pending; a success is replayed only if mConnectionUrl is still set, so a stop() in between
     * suppresses it.
     */
    public void registerCallbacks(StreamerCallbacks callbacks) {
        mCallbacks = callbacks;
        switch (mDelayedCallbacks) {
            case DELAYED_FAILURE:
                mDelayedCallbacks = DelayedCallbacks.NO_PENDING_CALLBACKS;
                mCallbacks.onStreamFailed();
                break;
            case DELAYED_SUCCESS:
                mDelayedCallbacks = DelayedCallbacks.NO_PENDING_CALLBACKS;
                if (mConnectionUrl != null) {
                    mCallbacks.onStreamStarted(mConnectionUrl);
                }
                break;
            default:
                // No-op.
        }
    }

    public void start() {
        // A new starter on each call; its promise resolves with the engine's API port.
        mAceEngineStarter = new AceEngineStarter(mContext);
        mAceEngineStarter.start()
                .done(new DoneCallback<Integer>() {
                    @Override
                    public void onDone(final Integer apiPort) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onAceEngineReady(apiPort);
                            }
                        });
                    }
                })
                .progress(new ProgressCallback<AceEngineStarter.State>() {
                    @Override
                    public void onProgress(final AceEngineStarter.State state) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mCallbacks != null) {
                                    mCallbacks.onAceEngineStarterStateChange(state);
                                }
                            }
                        });
                    }
                })
                .fail(new FailCallback<AceEngineStarter.Failure>() {
                    @Override
                    public void onFail(final AceEngineStarter.Failure failure) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mCallbacks != null) {
                                    mCallbacks.onAceEngineStarterFailure(failure);
                                } else {
                                    mDelayedCallbacks = DelayedCallbacks.DELAYED_FAILURE;
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Interrupting the API thread makes it send STOP/SHUTDOWN if applicable and close its socket;
     * mDelayedCallbacks is left as it is.
     */
    public void stop() {
        if (mRepeater != null) {
            mRepeater.interrupt();
        }
        if (mApiCommunicationThread != null) {
            mApiCommunicationThread.interrupt();
        }
        if (mAceEngineStarter != null) {
            mAceEngineStarter.stop();
        }
        mConnectionUrl = null;
    }

    public void unregisterCallbacks() {
        // Later outcomes are then recorded in mDelayedCallbacks for the next registerCallbacks.
        mCallbacks = null;
    }
}
