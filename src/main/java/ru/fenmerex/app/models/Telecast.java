/*
 * One programme-guide entry whose begin and end arrive as Unix seconds and are converted to
 * milliseconds for Joda DateTime.
 */
package ru.fenmerex.app.models;

import org.joda.time.DateTime;

public class Telecast {

    private int record_id;
    private String name;
    private long btime; // in seconds
    private long etime; // in seconds

    public Telecast() {
    }

    public DateTime getBegin() {
        return new DateTime(btime * 1000L);
    }

    public DateTime getEnd() {
        return new DateTime(etime * 1000L);
    }

    public String getName() {
        return name;
    }

    public int getRecordId() {
        return record_id;
    }

    public Status getStatus() {
        DateTime now = new DateTime();
        DateTime begin = getBegin();
        DateTime end = getEnd();

        // Compares against the current time: begin 10:00, end 11:00 and now 10:30 gives
        // AIRING_NOW. isBefore is strict, so a programme starting exactly now is PENDING, and one
        // ending exactly now still counts as airing.
        if (begin.isBefore(now)) {
            if (end.isBefore(now)) {
                return record_id > 0 ? Status.PAST_RECORDED : Status.PAST_NOT_RECORDED;
            }
            return Status.AIRING_NOW;
        }
        return Status.PENDING;
    }

    public enum Status {
        PENDING,
        AIRING_NOW,
        PAST_RECORDED,
        PAST_NOT_RECORDED
    }

}
