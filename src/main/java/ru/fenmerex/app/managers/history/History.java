package ru.fenmerex.app.managers.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * Keeps each channel's last watch time in the private "history" preferences file. Only one
 * playback session is tracked at a time, in static fields.
 */
public class History {
    private static Context sContext;

    private static long sStartTime;
    private static int sChannelId;

    // If current session duration is lower than this constant, update won't occur
    private final static int HISTORY_UPDATE_TIMEOUT = 3 * 60 * 1000; // in milliseconds

    /* Makes history empty */
    public static void clear() {
        getPrefs().edit().clear().apply();
    }

    /* Retrieve history by channel id. If null is returning, history is empty for this channel id */
    @Nullable
    public static DateTime getChannel(int channelId) {
        String cidStr = Integer.toString(channelId);

        // A missing key yields 0, which the check below turns into null.
        long ts = getPrefs().getLong(cidStr, 0);

        return ts > 0 ? new DateTime(ts) : null;
    }

    /**
     * Channels history storage
     * Keys: channel id -> value: channel <b>last watching</b> date and time timestamp in milliseconds
     */
    private static SharedPreferences getPrefs() {
        // setApplicationContext must have been called first; sContext is read without a null
        // check.
        return sContext.getSharedPreferences("history", Context.MODE_PRIVATE);
    }

    /* Should be called when application context becomes available */
    public static void setApplicationContext(Context context) {
        sContext = context;
    }

    /* Should be called when user starts watching of a channel */
    public static void onStartChannelPlayback(int channelId) {
        // Set values of start point of current watching of a channel
        sChannelId = channelId;
        // Starting another channel overwrites this session, so a later stop for the old channel is
        // ignored. A stop more than 180000 ms after this point writes history.
        sStartTime = System.currentTimeMillis();
    }

    /* Should be called when user stops watching of a channel */
    public static void onStopChannelPlayback(int channelId) {
        // If channel id does not match, we just skip
        if (channelId != sChannelId) return;
        // Now
        long now = System.currentTimeMillis();

        // Only watching sessions longer than the timeout update the history
        if (now - sStartTime > HISTORY_UPDATE_TIMEOUT) {
            // Getting key for SharedPreferences
            String cidStr = Integer.toString(channelId);
            // Store current watching stop timestamp as last watching timestamp
            getPrefs().edit().putLong(cidStr, now).apply();
        }
    }
}
