/*
 * Opens TelecastsActivity for one channel of the test server and checks the day pager and the
 * pages of its days. One test opens on today and checks that the list holds the day's telecasts,
 * scrolled to the one airing now and shown in bold. The other two check a channel without a guide,
 * whose message hides the retry view, and a session error, whose retry loads again after logging
 * in. The page helper finds a day's page fragment by the date of its ARG_TIMESTAMP;
 * PlaybackStarterFragmentTest uses it too.
 */
package ru.fenmerex.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.fenmerex.app.R;
import ru.fenmerex.app.TestUtil;
import ru.fenmerex.app.activities.TelecastsActivity;
import ru.fenmerex.app.adapters.TelecastDaysAdapter;
import ru.fenmerex.app.managers.storage.Storage;
import ru.fenmerex.app.models.Telecast;

@RunWith(RobolectricTestRunner.class)
public class TelecastsFragmentTest {
    /**
     * Set by open; every test opens the activity, and tearDown destroys it without a null check.
     */
    private ActivityController<TelecastsActivity> mController;

    @Before
    public void setUp() {
        TestUtil.logIn();
        TestUtil.hostStreamerService();
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    private TelecastsActivity open(int channelId, int epgId, String name) {
        Intent intent = new Intent()
                .putExtra(TelecastsActivity.EXTRA_CHANNEL_ID, channelId)
                .putExtra(TelecastsActivity.EXTRA_CHANNEL_EPG_ID, epgId)
                .putExtra(TelecastsActivity.EXTRA_CHANNEL_NAME, name);
        mController = Robolectric.buildActivity(TelecastsActivity.class, intent).setup().visible();
        return mController.get();
    }

    /**
     * The page fragment of the day; the pager keeps the days beside the shown one.
     */
    static TelecastsPageFragment page(TelecastsActivity activity, int daysAgo) {
        // Walks the activity's fragments to the TelecastsFragment, then its child pages, comparing
        // local dates. daysAgo 0 is today and 1 is yesterday, and a day whose page was never
        // created ends in the AssertionError below.
        for (Fragment fragment : activity.getFragmentManager().getFragments())
            if (fragment instanceof TelecastsFragment)
                for (Fragment page : fragment.getChildFragmentManager().getFragments())
                    if (new DateTime(page.getArguments().getLong(TelecastsPageFragment.ARG_TIMESTAMP)).toLocalDate().equals(new DateTime().minusDays(daysAgo).toLocalDate()))
                        return (TelecastsPageFragment) page;
        throw new AssertionError("no page of that day");
    }

    @Test
    public void opensOnTodayWithItsTelecastsAndTheCurrentOneInView() {
        TelecastsActivity activity = open(3, 103, "Новости 24");
        ViewPager pager = activity.findViewById(R.id.telecasts_pager);
        assertEquals("Новости 24", activity.getTitle());
        // The pager opens on INIT_ITEM, and that item's title is the word for today.
        assertEquals(TelecastDaysAdapter.INIT_ITEM, pager.getCurrentItem());
        assertEquals("Сегодня", pager.getAdapter().getPageTitle(pager.getCurrentItem()));

        ListView list = page(activity, 0).getListView();
        // The page loads its telecasts asynchronously, so the list is empty at first.
        TestUtil.waitUntil(() -> list.getCount() > 0);

        // The stand-in's schedule of this channel fills the day with 48 telecasts, the first at midnight
        assertEquals(48, list.getCount());
        // The first telecast must begin at today's midnight, with the name the server gives it.
        Telecast first = (Telecast) list.getItemAtPosition(0);
        assertEquals("Новости", first.getName());
        assertEquals(new DateTime().withTimeAtStartOfDay(), first.getBegin());

        // Keeps the last index airing now, and -1 if there is none.
        int current = -1;
        for (int i = 0; i < list.getCount(); i++)
            if (((Telecast) list.getItemAtPosition(i)).getStatus() == Telecast.Status.AIRING_NOW)
                current = i;
        assertTrue(current >= 0);
        // The list is scrolled to the current telecast, which shows in bold
        TestUtil.waitUntil(() -> list.getChildCount() > 0);
        // The current telecast must lie within the visible rows, which shows that the list was
        // scrolled to it.
        assertTrue(current >= list.getFirstVisiblePosition() && current <= list.getLastVisiblePosition());
        // Child views are counted from the first visible position: current 30 with first visible
        // 25 is child 5.
        TextView caption = list.getChildAt(current - list.getFirstVisiblePosition()).findViewById(R.id.telecast_caption);
        assertEquals(Typeface.BOLD, caption.getTypeface().getStyle());
    }

    @Test
    public void channelWithoutGuideShowsMessageWithoutRetry() {
        // Channel 6 with EPG id 106 has no guide on the server, so the page shows error_api_noepg.
        TelecastsActivity activity = open(6, 106, "Дом кино");
        TelecastsPageFragment page = page(activity, 0);
        String message = activity.getString(R.string.error_api_noepg);
        TestUtil.waitUntil(() -> TestUtil.findText(page.getView(), message) != null);

        // Child 1 of the page's root is the retry view, which stays hidden for a missing guide.
        assertEquals(View.GONE, ((ViewGroup) page.getView()).getChildAt(1).getVisibility());
    }

    @Test
    public void otherErrorShowsRetryThatLoadsAgain() {
        // An "expired" session makes the load fail with the session error, which shows the retry
        // view.
        Storage.setSession("expired", false);
        TelecastsActivity activity = open(1, 101, "Первый HD");
        TelecastsPageFragment page = page(activity, 0);
        View retry = ((ViewGroup) page.getView()).getChildAt(1);
        TestUtil.waitUntil(() -> retry.getVisibility() == View.VISIBLE);
        assertNotNull(TestUtil.findText(page.getView(), activity.getString(R.string.error_api_session)));

        TestUtil.logIn();
        retry.performClick();
        // After logging in again, one click on retry reloads the page; this channel's day holds 8
        // telecasts, and the retry view is hidden again.
        TestUtil.waitUntil(() -> page.getListView().getCount() == 8);
        assertEquals(View.GONE, retry.getVisibility());
    }
}
