// Stand-in: the AceStream engine's callback interface, written from its callers in AceEngineStarter.
package org.acestream.engine.service.v0;

interface IAceStreamEngineCallback {
    void onUnpacking();
    void onStarting();
    void onStopped();
    void onReady(int port);
    void onWaitForNetworkConnection();
}
