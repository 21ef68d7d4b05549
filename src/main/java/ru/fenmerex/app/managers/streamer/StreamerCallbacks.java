/*
 * Listener that StreamerService hands to its AceEnginePlayer; it reports state changes and
 * failures of the engine starter and the API thread, and the stream's start with its Uri, or its
 * failure.
 */
package ru.fenmerex.app.managers.streamer;

import android.net.Uri;

import ru.fenmerex.app.managers.streamer.aceengine.AceApiCommunicationThread;
import ru.fenmerex.app.managers.streamer.aceengine.AceEngineStarter;

public interface StreamerCallbacks {
    void onAceApiCommunicationThreadFailure(final AceApiCommunicationThread.Failure failureCode);

    void onAceApiCommunicationThreadStateChange(final AceApiCommunicationThread.State state);

    void onAceEngineStarterFailure(final AceEngineStarter.Failure failureCode);

    void onAceEngineStarterStateChange(final AceEngineStarter.State state);

    void onStreamFailed();

    void onStreamStarted(Uri streamUri);
}
