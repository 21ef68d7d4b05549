package ru.fenmerex.app.managers.storage;

/**
 * Stored by name under "play_method" and "archive_play_method"; unknown names read as ACE_ENGINE.
 */
public enum PlayMethod {
    ACE_ENGINE,      // AceStream engine
    NOXBIT_ENGINE,   // Noxbit engine
    SERVER_TS_PROXY, // TS proxy service on a server
    LOCAL_TS_PROXY   // TS proxy service on a local client
}
