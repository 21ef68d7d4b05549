/*
 * Lists the two kinds of stream source: torrent or plain HTTP.
 */
package ru.fenmerex.app.network.api_helpers;

public enum SourceType {
    TORRENT,
    HTTP
}
