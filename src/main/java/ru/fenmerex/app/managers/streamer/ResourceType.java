/*
 * Kind of resource; Storage keeps a separate play-method preference for each.
 */
package ru.fenmerex.app.managers.streamer;

public enum ResourceType {
    CHANNEL, RECORD
}
