/*
 * Checks the rule History keeps for channel playback, with Robolectric's clock moved by
 * ShadowSystemClock. Playback is recorded only if more than three minutes pass between the start
 * and the stop of the same channel. A stop of another channel records nothing, and clear empties
 * the history.
 */
package ru.fenmerex.app.managers.history;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
// History's clock is Robolectric's, so a test can let minutes pass
@Config(instrumentedPackages = "ru.fenmerex.app.managers.history")
public class HistoryTest {
    @Test
    public void onlyWatchingLongerThanThreeMinutesIsKept() {
        History.onStartChannelPlayback(1);
        // Exactly three minutes is not enough, so the limit is strictly greater than three
        // minutes.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        History.onStopChannelPlayback(1);
        assertNull(History.getChannel(1));

        History.onStartChannelPlayback(1);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        // A stop of another channel than the one watched is ignored
        History.onStopChannelPlayback(2);
        // The stop of channel 2 did not record it, and channel 1 is still being watched.
        assertNull(History.getChannel(2));
        History.onStopChannelPlayback(1);
        assertNotNull(History.getChannel(1));

        // clear removes the channel that the second stop recorded.
        History.clear();
        assertNull(History.getChannel(1));
    }
}
