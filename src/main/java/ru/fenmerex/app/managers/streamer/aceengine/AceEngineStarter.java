/*
 * Starts the AceStream engine in its separate service and reports the outcome through a jdeferred
 * promise: the engine's port on success, or a Failure value, with State values as progress.
 * start() looks up the service that handles the IAceStreamEngine action, binds to it and arms a
 * one-minute timeout. When the bind completes, the ServiceConnection registers mEngineCallback and
 * asks the engine to start. Engine callbacks, the timeout and binding errors all settle the one
 * shared mDeferred and call stop(), which cancels the timeout, unregisters the callback and
 * unbinds. mBound and mAceStreamEngine are shared between the binder callbacks, the timeout
 * runnable and stop().
 */
package ru.fenmerex.app.managers.streamer.aceengine;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.concurrent.TimeUnit;

import org.acestream.engine.service.v0.IAceStreamEngine;
import org.acestream.engine.service.v0.IAceStreamEngineCallback;
import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.SilentDeferredObject;

public class AceEngineStarter {
    private static final String TAG = "AceEngineStarter";

    /* Public members and classes */

    public enum State {
        SERVICE_RESOLVING,
        SERVICE_STARTING,
        ENGINE_STARTING,
        ENGINE_UNPACKING
    }
    /**
     * Rejection reasons. WAITING_FOR_NETWORK ends the attempt just as the other values do.
     */
    public enum Failure {
        STOPPED_UNEXPECTEDLY,
        WAITING_FOR_NETWORK,
        TIMED_OUT,
        ENGINE_STOPPED_UNEXPECTEDLY,
        UNABLE_BIND_PORT,
        UNABLE_BIND_SERVICE,
        SERVICE_NOT_FOUND
    }

    /* Private members */

    private static final long START_TIMEOUT = TimeUnit.MINUTES.toMillis(1);

    private final Context mContext;
    private final Handler mHandler;
    /**
     * Every outcome of this instance goes to this single deferred, and start() hands out its
     * promise.
     */
    private final Deferred<Integer, Failure, State> mDeferred = new SilentDeferredObject<Integer, AceEngineStarter.Failure, AceEngineStarter.State>();

    private IAceStreamEngine mAceStreamEngine;
    private boolean mBound = false;

    private final ServiceConnection mConnection;
    private final IAceStreamEngineCallback mEngineCallback;
    private final Runnable mOnStartTimedOut;

    /* Constructors and finalizers */

    public AceEngineStarter(Context context) {
        mContext = context;
        // The Handler is bound to the looper of the constructing thread, so the constructor must
        // run on a thread with a Looper, and the timeout runs on that thread.
        mHandler = new Handler();

        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // stop() unbinds while this flag is set. start() sets it once the bind is made, and
                // this sets it again after a reconnect.
                mBound = true;
                // asInterface wraps the raw binder in the AIDL proxy used for the remote calls
                // below.
                mAceStreamEngine = IAceStreamEngine.Stub.asInterface(service);
                try {
                    // The callback is registered before startEngine() so that onStarting and
                    // onReady from the engine are not missed.
                    mAceStreamEngine.registerCallback(mEngineCallback);
                    mAceStreamEngine.startEngine();
                } catch (RemoteException e) {
                    // mBound is already true here, so the stop() call that follows unbinds the
                    // service.
                    mDeferred.reject(Failure.UNABLE_BIND_SERVICE);
                    stop();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                mBound = false;
                mAceStreamEngine = null;
                // This is called when the service process goes away while still bound, which
                // rejects an attempt that is still running.
                mDeferred.reject(Failure.STOPPED_UNEXPECTEDLY);
            }
        };

        mEngineCallback = new IAceStreamEngineCallback.Stub() {

            @Override
            public void onReady(int port) throws RemoteException {
                // Only a positive port counts as success; 0 or a negative value rejects with
                // UNABLE_BIND_PORT. In both cases stop() releases the binding, and the port stays
                // available through the promise.
                if (port > 0) {
                    mDeferred.resolve(port);
                } else {
                    mDeferred.reject(Failure.UNABLE_BIND_PORT);
                }
                stop();
            }

            @Override
            public void onStarting() throws RemoteException {
                mDeferred.notify(State.ENGINE_STARTING);
            }

            @Override
            public void onStopped() throws RemoteException {
                mDeferred.reject(Failure.ENGINE_STOPPED_UNEXPECTEDLY);
                stop();
            }

            @Override
            public void onUnpacking() throws RemoteException {
                mDeferred.notify(State.ENGINE_UNPACKING);
            }

            @Override
            public void onWaitForNetworkConnection() throws RemoteException {
                mDeferred.reject(Failure.WAITING_FOR_NETWORK);
                stop();
            }
        };

        mOnStartTimedOut = new Runnable() {
            @Override
            public void run() {
                // This runs on the handler thread START_TIMEOUT after start(), unless stop()
                // removed it first.
                mDeferred.reject(Failure.TIMED_OUT);
                stop();
            }
        };
    }

    /* Methods */

    private boolean bindToAceServiceComponent(ComponentName componentName) {
        Intent intent = new Intent();
        intent.setComponent(componentName);
        // The explicit component selects the service, and the action matches the one used to
        // resolve it in findAceServiceComponent().
        intent.setAction(IAceStreamEngine.class.getName());

        return mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private ComponentName findAceServiceComponent() {
        Intent intent = new Intent();
        intent.setAction(IAceStreamEngine.class.getName());

        PackageManager packageManager = mContext.getPackageManager();
        // With flags set to 0, resolveService returns the best matching service, or null when no
        // installed app handles the action, which start() reports as SERVICE_NOT_FOUND.
        ResolveInfo info = packageManager.resolveService(intent, 0);
        if(info != null) {
            return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        else {
            return null;
        }
    }

    public Promise<Integer, Failure, State> start() {
        mDeferred.notify(State.SERVICE_RESOLVING);

        // The timeout is armed before resolving, and only stop() removes it.
        mHandler.postDelayed(mOnStartTimedOut, START_TIMEOUT);

        ComponentName componentName = findAceServiceComponent();

        if (componentName != null) {
            if (bindToAceServiceComponent(componentName)) {
                // The flag is set right after a successful bindService, so stop() unbinds even if
                // onServiceConnected has not run yet.
                mBound = true;
                mDeferred.notify(State.SERVICE_STARTING);
            } else {
                mDeferred.reject(Failure.UNABLE_BIND_SERVICE);
            }
        } else {
            mDeferred.reject(Failure.SERVICE_NOT_FOUND);
        }

        // No caller can attach a listener before this returns, so the two notifications above are
        // sent before any progress listener exists.
        return mDeferred.promise();
    }

    /**
     * stop() is called from the binder threads that deliver engine callbacks and from the handler
     * thread, and synchronized keeps the unregister and unbind steps from running twice at once.
     */
    public synchronized void stop() {
        mHandler.removeCallbacks(mOnStartTimedOut);

        if (mBound) {
            // mAceStreamEngine is still null when the service is bound but not yet connected, and
            // then only the unbind runs. A RemoteException is ignored because the binding is
            // dropped anyway.
            if(mAceStreamEngine != null)
                try {
                    mAceStreamEngine.unregisterCallback(mEngineCallback);
                } catch (RemoteException e) {}
            mContext.unbindService(mConnection);
            mBound = false;
        }
    }
}
