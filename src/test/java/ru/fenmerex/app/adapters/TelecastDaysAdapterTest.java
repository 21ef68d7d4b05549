/*
 * Checks the titles of the day pager's pages against the current date. The adapter is built on the
 * fragment manager of a LauncherActivity started through Robolectric, with the same 101 the other
 * tests pass as a channel's EPG id. It holds 35 pages with today at index 27: the nearest days are
 * named by words, two days back by its weekday, and farther days by day and month.
 */
package ru.fenmerex.app.adapters;

import static org.junit.Assert.assertEquals;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.fenmerex.app.activities.LauncherActivity;

@RunWith(RobolectricTestRunner.class)
public class TelecastDaysAdapterTest {
    @Test
    public void pagesAreNamedByTheirDay() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TelecastDaysAdapter adapter = new TelecastDaysAdapter(activity.getFragmentManager(), 101, activity);

        // 35 pages run from 27 days back (index 0) through today (27) to 7 days ahead (34), so
        // index 25 is two days ago.
        assertEquals(35, adapter.getCount());
        assertEquals("Вчера", adapter.getPageTitle(26));
        assertEquals("Сегодня", adapter.getPageTitle(27));
        assertEquals("Завтра", adapter.getPageTitle(28));
        assertEquals("Послезавтра", adapter.getPageTitle(29));
        assertEquals(new DateTime().minusDays(2).toString("EEE"), adapter.getPageTitle(25));
        assertEquals(new DateTime().minusDays(27).toString("d MMM"), adapter.getPageTitle(0));
        assertEquals(new DateTime().plusDays(7).toString("d MMM"), adapter.getPageTitle(34));
    }
}
