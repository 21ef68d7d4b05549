/*
 * Package-private kinds of stream source, visible only inside this package.
 */
package ru.fenmerex.app.managers.streamer;

enum SourceType {
    ACE,
    HTTP
}
