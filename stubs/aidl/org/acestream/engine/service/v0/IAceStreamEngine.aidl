// Stand-in: the AceStream engine's service interface, written from its callers in AceEngineStarter.
package org.acestream.engine.service.v0;

import org.acestream.engine.service.v0.IAceStreamEngineCallback;

interface IAceStreamEngine {
    void registerCallback(IAceStreamEngineCallback callback);
    void unregisterCallback(IAceStreamEngineCallback callback);
    void startEngine();
}
