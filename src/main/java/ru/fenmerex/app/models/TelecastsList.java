/*
 * A list of programme entries that can find the first one not yet finished.
 */
package ru.fenmerex.app.models;

import android.support.annotation.Nullable;

import java.util.ArrayList;

public class TelecastsList extends ArrayList<Telecast> {

    public TelecastsList() {
        super();
    }

    @Nullable
    public Telecast getCurrentTelecast() {
        // Returns the first airing or pending entry in list order, or null if every entry has
        // ended.
        for (Telecast telecast : this) {
            switch (telecast.getStatus()) {
                case AIRING_NOW:
                case PENDING:
                    return telecast;
            }
        }
        return null;
    }

    public int getCurrentTelecastPosition() {
        // indexOf(null) gives -1 when nothing is current.
        return indexOf(getCurrentTelecast());
    }
}
