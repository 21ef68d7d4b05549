/*
 * Starts playback for one channel or for a recorded telecast on it. Each request fetches a source
 * URL with GetSourceApiAsyncTask, then branches on the play method stored for the resource type.
 * Three methods launch the player right away. ACE_ENGINE instead starts StreamerService and waits
 * on StreamerCallbacks from the bound service, which update the shared progress dialog and launch
 * the player once the stream starts. Requests arrive as EventBus events registered in onStart. The
 * service is bound in onStart and unbound in onStop, and its callbacks are dropped in onPause.
 * History records the start when the player launches and the stop in onActivityResult.
 */
package ru.fenmerex.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;

import de.greenrobot.event.EventBus;

import ru.fenmerex.app.R;
import ru.fenmerex.app.FenmeRex;
import ru.fenmerex.app.managers.history.History;
import ru.fenmerex.app.managers.storage.Storage;
import ru.fenmerex.app.managers.streamer.ResourceType;
import ru.fenmerex.app.managers.streamer.StreamerCallbacks;
import ru.fenmerex.app.managers.streamer.StreamerService;
import ru.fenmerex.app.managers.streamer.aceengine.AceApiCommunicationThread;
import ru.fenmerex.app.managers.streamer.aceengine.AceEngineStarter;
import ru.fenmerex.app.managers.streamer.noxbitengine.NoxbitEngineStarter;
import ru.fenmerex.app.managers.updater.AceInstaller;
import ru.fenmerex.app.managers.updater.NoxbitInstaller;
import ru.fenmerex.app.network.ApiException;
import ru.fenmerex.app.network.api_helpers.GetSourceApiAsyncTask;
import ru.fenmerex.app.network.api_helpers.SourceUrl;
import ru.fenmerex.app.utils.LocalTsProxySourceUrlBuilder;
import ru.fenmerex.app.utils.Utils;

public class PlaybackStarterFragment extends Fragment {

    private static final String TAG = "PlaybackStarterFragment";
    private static final String ARG_CHANNEL_ID = "channelId";
    /**
     * Request code for a player launch that leaves the streamer service alone on return.
     */
    private static final int RETURN_FROM_PLAYER = 1;
    /**
     * Request code used only from onStreamStarted, so that onActivityResult also stops
     * StreamerService when the player returns.
     */
    private static final int RETURN_FROM_PLAYER_AND_MUST_STOP_ACE = 2;
    /**
     * The same tag is used to show the dialog and to find it again in onCreate after the fragment
     * is recreated.
     */
    private static final String TAG_PROGRESS_DIALOG = "progressDialog";
    /**
     * Read from the arguments in onCreate. It is used for History and for channel playback even
     * when a record is played, since a record passes its own id only to the fetch task.
     */
    private int mChannelId;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; several paths test it
     * before stopping the service.
     */
    private StreamerService mStreamerService;
    /**
     * One final instance, so bindService in onStart and unbindService in onStop get the same
     * connection object.
     */
    private final ServiceConnection mStreamerConnection = new StreamerConnection();
    /**
     * Only the latest fetch task is kept; initializePlayback cancels any earlier one before
     * replacing it.
     */
    private GetSourceApiAsyncTask mGetSourceApiAsyncTask;
    /**
     * Shared by the fetch callbacks, the streamer callbacks and the prebuffer event, each of which
     * null-checks it before use.
     */
    private ProgressDialogFragment mProgressDialogFragment;

    /**
     * Empty marker posted on EventBus; onEvent starts live playback of mChannelId when it arrives.
     */
    public static class StartPlaybackEvent {

    }

    /**
     * Keeps its own copy of the message so the text survives a restart of the dialog; the cancel
     * listener is not saved and must be set again by the owner.
     */
    public static class ProgressDialogFragment extends DialogFragment {

        private static final String KEY_MESSAGE = "message";
        private ProgressDialog mProgressDialog;
        private String mMessage;
        private DialogInterface.OnCancelListener mOnCancelListener;

        @Override
        public void onCancel(DialogInterface dialog) {
            // The listener is null after recreation until the outer fragment's onCreate sets it
            // again.
            if (null != mOnCancelListener) {
                mOnCancelListener.onCancel(dialog);
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // A message set before onCreateDialog wins over the saved one. initializePlayback
            // calls setMessage right after show, and because show commits asynchronously, only
            // mMessage is filled at that point; onCreateDialog then applies it.
            if (savedInstanceState != null && mMessage == null) {
                mMessage = savedInstanceState.getString(KEY_MESSAGE);
            }

            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCanceledOnTouchOutside(false);

            //noinspection deprecation
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString
                (android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            // Applies the message stored earlier now that the dialog exists.
            setMessage(mMessage);

            return mProgressDialog;
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString(KEY_MESSAGE, mMessage);
        }

        public void setCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            mOnCancelListener = onCancelListener;
        }

        /**
         * Safe to call before the dialog exists: the text is stored and applied in onCreateDialog,
         * and an existing dialog is updated at once.
         */
        public void setMessage(String message) {
            mMessage = message;
            if (null != mProgressDialog) {
                mProgressDialog.setMessage(message);
            }
        }
    }

    /**
     * Cancelling the dialog aborts every stage in progress: the source fetch, and the streamer
     * service if one is bound.
     */
    private class ProgressDialogCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            Log.v(TAG, "ProgressDialogCancelListener onCancel");

            if (null != mGetSourceApiAsyncTask) {
                mGetSourceApiAsyncTask.cancel(true);
            }

            if (null != mStreamerService) {
                getActivity().stopService(
                    new Intent(getActivity(), StreamerService.class)
                );
            }

            dialog.dismiss();
        }
    }

    /**
     * Entry point for every playback request; the dialog stays up until one of the fetch or
     * streamer callbacks dismisses it.
     */
    private void initializePlayback(final int resourceId, final ResourceType resourceType) {
        Log.i(TAG, "initializePlayback creating progress dialog fragment");
        FragmentManager fm;
        // getChildFragmentManager exists only from API 17, so older devices use the activity's
        // manager. onCreate picks the manager the same way so it can find the dialog again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            fm = getChildFragmentManager();
        }
        else {
            fm = getFragmentManager();
        }
        mProgressDialogFragment = new ProgressDialogFragment();
        // Order matters: show first, then the message is stored for onCreateDialog, then the
        // listener is attached.
        mProgressDialogFragment.show(fm, TAG_PROGRESS_DIALOG);
        mProgressDialogFragment.setMessage("Запрос информации о потоке");
        mProgressDialogFragment.setCancelListener(new ProgressDialogCancelListener());

        // Cancelling with interruption keeps a late result from an older request from starting a
        // second player.
        if (mGetSourceApiAsyncTask != null) {
            mGetSourceApiAsyncTask.cancel(true);
        }

        mGetSourceApiAsyncTask = new GetSourceApiAsyncTask(resourceId, resourceType) {
            @Override
            protected void onApiSuccess(final SourceUrl url) {
                // Chooses the start path from the play method stored for this resource type; an
                // unknown method throws and the analytics event is skipped.
                switch (Storage.getPlayMethod(resourceType)) {
                    case ACE_ENGINE:
                        // The dialog stays open here. StreamerService receives the source and
                        // type, and the binding made in onStart connects once the service runs,
                        // after which the StreamerCallbacks drive the dialog and onStreamStarted
                        // launches the player.
                        Intent serviceIntent = new Intent(getActivity(), StreamerService.class);
                        serviceIntent.putExtra(StreamerService.EXTRA_SOURCE, url.getSource());
                        serviceIntent.putExtra(StreamerService.EXTRA_TYPE, url.getType());
                        getActivity().startService(serviceIntent);
                        break;

                    case NOXBIT_ENGINE:
                        if (null != mProgressDialogFragment) {
                            mProgressDialogFragment.dismiss();
                        }
                        try {
                            // A null result from start shows an error. Any exception from starting
                            // the engine or the player leads to the install prompt instead.
                            if (new NoxbitEngineStarter(getActivity()).start() != null) {
                                Utils.startPlayerActivityForResult(PlaybackStarterFragment.this,
                                    Uri.parse(url.getSource()), RETURN_FROM_PLAYER);
                                History.onStartChannelPlayback(mChannelId);
                            }
                            else {
                                showError("Не удалось запустить службу Noxbit");
                            }
                        } catch (Exception e) {
                            new NoxbitInstaller(getActivity()).askInstall();
                        }
                        break;

                    case LOCAL_TS_PROXY:
                        if (null != mProgressDialogFragment) {
                            mProgressDialogFragment.dismiss();
                        }
                        // This URI is built from the stored proxy host and port plus the resource
                        // id and type; the fetched url is not used on this path.
                        LocalTsProxySourceUrlBuilder builder = new LocalTsProxySourceUrlBuilder();
                        Uri uri = builder.setHost(Storage.getLocalTsProxyIp())
                                .setPort(Storage.getLocalTsProxyPort())
                                .setResourceId(resourceId)
                                .setResourceType(resourceType)
                                .toUri();
                        Utils.startPlayerActivityForResult(PlaybackStarterFragment.this, uri,
                            RETURN_FROM_PLAYER);
                        History.onStartChannelPlayback(mChannelId);
                        break;

                    case SERVER_TS_PROXY:
                        if (null != mProgressDialogFragment) {
                            mProgressDialogFragment.dismiss();
                        }
                        Utils.startPlayerActivityForResult(PlaybackStarterFragment.this,
                            Uri.parse(url.getSource()), RETURN_FROM_PLAYER);
                        History.onStartChannelPlayback(mChannelId);
                        break;

                    default:
                        throw new RuntimeException("Unsupported play method");
                }

                // Sent after every branch that does not throw, including ACE_ENGINE before the
                // stream has actually started.
                FenmeRex.track(new HitBuilders.EventBuilder()
                        .setCategory("Watch content")
                        .setAction("Start player for " + resourceType.toString() + " watch")
                        .build());
            }

            // Runs instead of onApiSuccess when the API fails; the error dialog goes to the same
            // kind of fragment manager as the progress dialog.
            @Override
            protected void onApiError(ApiException e) {
                if (null != mProgressDialogFragment) {
                    mProgressDialogFragment.dismiss();
                }
                FragmentManager fm;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    fm = getChildFragmentManager();
                }
                else {
                    fm = getFragmentManager();
                }
                ApiExceptionDialogFragment.newInstance(e, getActivity()).show(fm, null);
            }
        };

        mGetSourceApiAsyncTask.execute();
    }

    /**
     * The channel id travels in the arguments Bundle so that it is restored when the framework
     * recreates the fragment.
     */
    public static PlaybackStarterFragment newInstance(int channelId) {

        PlaybackStarterFragment fragment = new PlaybackStarterFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CHANNEL_ID, channelId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so it must stay
     * even though it is empty.
     */
    public PlaybackStarterFragment() {

    }

    private class StreamerConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the service to return its own StreamerBinder, that is, to run in
            // this process.
            StreamerService.StreamerBinder binder = (StreamerService.StreamerBinder) service;
            mStreamerService = binder.getService();
            // The callbacks are replaced on each connection and removed in onPause. While paused,
            // stage updates from the service do not reach this fragment.
            mStreamerService.registerCallbacks(new StreamerCallbacks() {
                @Override
                public void onAceEngineStarterStateChange(AceEngineStarter.State state) {
                    // Stages not listed leave the previous message in place.
                    if (null != mProgressDialogFragment) {
                        switch (state) {
                            case SERVICE_RESOLVING:
                                mProgressDialogFragment.setMessage("Поиск службы AceEngine");
                                break;

                            case SERVICE_STARTING:
                                mProgressDialogFragment.setMessage("Запуск службы AceEngine");
                                break;

                            case ENGINE_STARTING:
                                mProgressDialogFragment.setMessage("Запуск движка AceEngine");
                                break;

                            case ENGINE_UNPACKING:
                                mProgressDialogFragment.setMessage("AceEngine распаковывает " +
                                        "ресурсы");
                                break;
                        }
                    }
                }

                @Override
                public void onAceEngineStarterFailure(AceEngineStarter.Failure failure) {
                    Activity activity = getActivity();
                    // After the activity is gone or finishing, no dialog can be shown, so the
                    // failure is dropped and the progress dialog is left as it is.
                    if (null == activity || activity.isFinishing()) {
                        return;
                    }

                    if (null != mProgressDialogFragment) {
                        mProgressDialogFragment.dismiss();
                    }
                    switch (failure) {
                        case TIMED_OUT:
                            showError("Превышено время ожидания запуска службы AceEngine");
                            break;

                        case ENGINE_STOPPED_UNEXPECTEDLY:
                            showError("Непредвиденная остановка движка AceEngine");
                            break;

                        case STOPPED_UNEXPECTEDLY:
                            showError("Непредвиденная остановка службы AceEngine");
                            break;

                        case SERVICE_NOT_FOUND:
                            // SERVICE_NOT_FOUND offers an install instead of showing an error.
                            new AceInstaller(activity).askInstall();
                            break;

                        case UNABLE_BIND_PORT:
                            // A port bind failure gets a different message when external storage
                            // is not mounted, and a generic message otherwise.
                            String state = Environment.getExternalStorageState();
                            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                                showError(getString(R.string.error_external_storage_not_ready));
                                break;
                            }
                            else {
                                showError("При запуске службы AceEngine произошла ошибка. " +
                                        "Попробуйте остановить службу AceEngine вручную");
                            }
                            break;

                        case UNABLE_BIND_SERVICE:
                            showError("Не удалось связаться со службой AceEngine");
                            break;

                        case WAITING_FOR_NETWORK:
                            showError("AceEngine ожидает появления сетевого подключения");
                            break;

                        default:
                            showError("Не удалось запустить службу AceEngine, " +
                                    "сообщите об этом разработчику");
                    }
                }

                @Override
                public void onStreamStarted(Uri uri) {
                    if (null != mProgressDialogFragment) {
                        mProgressDialogFragment.dismiss();
                    }
                    // This is the only launch that uses RETURN_FROM_PLAYER_AND_MUST_STOP_ACE, so
                    // the service is stopped when the player returns.
                    Utils.startPlayerActivityForResult(PlaybackStarterFragment.this, uri,
                        RETURN_FROM_PLAYER_AND_MUST_STOP_ACE);
                    History.onStartChannelPlayback(mChannelId);
                }

                @Override
                public void onStreamFailed() {
                    if (null != mProgressDialogFragment) {
                        mProgressDialogFragment.dismiss();
                    }
                }

                @Override
                public void onAceApiCommunicationThreadStateChange(AceApiCommunicationThread.State state) {
                    // Stages not listed leave the previous message in place.
                    if (null != mProgressDialogFragment) {
                        switch (state) {
                            case OPENING_CONNECTION:
                                mProgressDialogFragment.setMessage("Открытие соединения для " +
                                        "взаимодействия с AceEngine");
                                break;

                            case WAITNG_FOR_RESPONSE:
                                mProgressDialogFragment.setMessage("Ожидание ответа AceEngine");
                                break;

                            case STREAM_STARTING:
                                mProgressDialogFragment.setMessage("AceEngine производит запуск " +
                                "потока");
                                break;
                        }
                    }
                }

                @Override
                public void onAceApiCommunicationThreadFailure(AceApiCommunicationThread.Failure failure) {
                    Activity activity = getActivity();
                    if (null == activity || activity.isFinishing()) {
                        return;
                    }

                    if (null != mProgressDialogFragment) {
                        mProgressDialogFragment.dismiss();
                    }

                    switch (failure) {
                        case NOT_READY_COMMAND:
                            showError("AceEngine сообщил о неготовности начать воспроизведение");
                            break;

                        case SHUTDOWN_COMMAND:
                            showError("AceEngine сообщил о своём завершении");
                            break;

                        case ERROR_COMMAND:
                            // ERROR_COMMAND only dismisses the dialog and shows no message here.
                            break;

                        case STOP_COMMAND:
                            showError("AceEngine сообщил о необходимости остановить " +
                                    "воспроизведение");
                            break;

                        case TIMED_OUT:
                            showError("Превышено время ожидания запуска потока");
                            break;

                        case EXCEPTION:
                            showError("Соединение с AceEngine было прервано");
                            break;

                        case CONNECTION_CLOSED:
                            showError("AceEngine неожиданно закрыл соединение");
                            break;

                        default:
                            showError("При взаимодействии с api AceEngine произошла ошибка, " +
                                    "сообщите об этом разработчику");
                            break;
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing this turns off the service-stopping paths in the cancel listener,
            // onActivityResult and onStop.
            mStreamerService = null;
        }
    }

    /**
     * With the onEvent name, EventBus delivers on the posting thread. Because initializePlayback
     * shows a dialog, these events must be posted from the main thread.
     */
    public void onEvent(StartPlaybackEvent event) {
        initializePlayback(mChannelId, ResourceType.CHANNEL);
    }

    public void onEvent(TelecastsPageFragment.TelecastSelectedEvent event) {

        // PENDING and AIRING_NOW play the live channel and PAST_RECORDED plays the record by its
        // record id; any other status does nothing.
        switch (event.getTelecast().getStatus()) {
            case PENDING:
            case AIRING_NOW:
                initializePlayback(mChannelId, ResourceType.CHANNEL);
                break;

            case PAST_RECORDED:
                initializePlayback(event.getTelecast().getRecordId(), ResourceType.RECORD);
                break;
        }
    }

    /**
     * Delivered on the main thread. It only rewrites the dialog text, for example three lines with
     * 40%, 512 KB/s and 7 peers. With no dialog it does nothing.
     */
    public void onEventMainThread(final AceApiCommunicationThread.PrebufEvent event) {
        if (null != mProgressDialogFragment) {
            mProgressDialogFragment.setMessage("Буферизация " + event.getProgress() + "%" +
                    "\nскорость " + event.getSpeed() + " КБ/с" +
                    "\nпиры " + event.getPeers());
        }
    }

    public void onEventMainThread(AceApiCommunicationThread.ErrorEvent event) {
        // Shown once: the next guide screen must not get this error again
        EventBus.getDefault().removeStickyEvent(event);
        new AlertDialog.Builder(getActivity())
                .setTitle("Ошибка AceEngine")
                .setMessage(event.getErrorMessage())
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shows a one-button alert; it must run on the main thread while the fragment has an activity.
     */
    private void showError(String error) {

        new AlertDialog.Builder(getActivity())
                .setTitle("Ошибка")
                .setMessage(error)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is non-null only when the fragment was made through newInstance.
        mChannelId = getArguments().getInt(ARG_CHANNEL_ID);

        FragmentManager fm;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            fm = getChildFragmentManager();
        }
        else {
            fm = getFragmentManager();
        }
        // After recreation the restored dialog has lost its cancel listener, so it is found by tag
        // and given a new one.
        mProgressDialogFragment = (ProgressDialogFragment) fm.findFragmentByTag
            (TAG_PROGRESS_DIALOG);
        if (mProgressDialogFragment != null) {
            mProgressDialogFragment.setCancelListener(new ProgressDialogCancelListener());
            Log.d(TAG, "onCreate found active progress dialog");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both player request codes end the history entry started when the player was launched.
        if (requestCode == RETURN_FROM_PLAYER || requestCode == RETURN_FROM_PLAYER_AND_MUST_STOP_ACE) {
            Log.v(TAG, "onActivityResult got result from player activity");
            History.onStopChannelPlayback(mChannelId);
        }

        // The service is stopped only for the path that started it and only while it is bound; a
        // plain RETURN_FROM_PLAYER leaves it running.
        if (requestCode == RETURN_FROM_PLAYER_AND_MUST_STOP_ACE && null != mStreamerService) {
            Log.v(TAG, "onActivityResult there is started service, lets stop it");
            getActivity().stopService(new Intent(getActivity(), StreamerService.class));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.v(TAG, "onStart");

        // Sticky registration delivers the latest sticky events at once. This is why the
        // ErrorEvent handler removes its event after showing it.
        EventBus.getDefault().registerSticky(this);

        Intent serviceIntent = new Intent(getActivity(), StreamerService.class);
        // Flag 0 does not create the service. The connection only fires once the service is
        // running, for example after startService in the ACE_ENGINE branch.
        getActivity().bindService(serviceIntent, mStreamerConnection, 0);
    }

    @Override
    public void onStop() {
        Log.v(TAG, "onStop");

        // Unregistering here matches registerSticky in onStart, so no events reach this fragment
        // while it is stopped.
        EventBus.getDefault().unregister(this);

        // The service is stopped only when the activity is finishing. Otherwise it keeps running
        // for a player or for the next start.
        if (null != mStreamerService && getActivity().isFinishing()) {
            Log.d(TAG, "onStop activity is finishing, we must stop streamer service");
            getActivity().stopService(new Intent(getActivity(), StreamerService.class));
        }

        // Every onStart binds, so each onStop must unbind, whether or not the service ever
        // connected.
        getActivity().unbindService(mStreamerConnection);

        super.onStop();
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause");

        // An unfinished fetch is cancelled and its dialog closed, so a result cannot arrive while
        // the fragment is paused.
        if (null != mGetSourceApiAsyncTask &&
                mGetSourceApiAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            Log.d(TAG, "onPause there is active source retriever task");
            mGetSourceApiAsyncTask.cancel(true);
            if (null != mProgressDialogFragment) {
                mProgressDialogFragment.dismiss();
            }
        }

        if (mStreamerService != null) {
            Log.d(TAG, "onPause unregister streamer service callbacks");
            // Drops the callbacks registered in onServiceConnected. They are not registered again
            // until a new connection is made.
            mStreamerService.unregisterCallbacks();
        }

        super.onPause();
    }
}
