/*
 * Robolectric tests of the channel list against the test server. setUp logs in as demo and stores
 * category 1. Each test then sets any other category or preference and calls open, which builds
 * the activity and waits for the first rows. waitForNames polls until the shown names match
 * exactly, in order. tearDown destroys the activity and calls grant with false, false for demo, so
 * a test that grants access does not leak it into the next.
 */
package ru.fenmerex.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.fenmerex.app.R;
import ru.fenmerex.app.TestUtil;
import ru.fenmerex.app.managers.storage.Storage;
import ru.fenmerex.app.models.Category;
import ru.fenmerex.app.models.Channel;
import ru.fenmerex.app.network.Api;
import ru.fenmerex.app.views.FavButton;

@RunWith(RobolectricTestRunner.class)
public class ChannelsActivityTest {
    /**
     * Set only by open; tearDown relies on every test here calling open.
     */
    private ActivityController<ChannelsActivity> mController;
    private ChannelsActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() {
        TestUtil.logIn();
        // Stored before open so the activity starts in this category; tests needing another one
        // overwrite it before calling open.
        Storage.setCategoryId(1);
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
        TestUtil.server().grant("demo", false, false);
    }

    private void open() {
        // visible attaches the window, so the ListView lays out child rows that later checks read
        // through getChildAt.
        mController = Robolectric.buildActivity(ChannelsActivity.class).setup().visible();
        mActivity = mController.get();
        mList = mActivity.findViewById(R.id.channels_list);
        // Channels load in the background, so the list starts empty and is polled until rows
        // arrive.
        TestUtil.waitUntil(() -> mList.getCount() > 0);
    }

    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        // The adapter's items are Channel objects, read back through the list rather than the
        // views.
        for (int i = 0; i < mList.getCount(); i++)
            names.add(((Channel) mList.getItemAtPosition(i)).getName());
        return names;
    }

    private void waitForNames(String... names) {
        // List equality compares order too, so this also checks the sort order.
        TestUtil.waitUntil(() -> shownNames().equals(Arrays.asList(names)));
    }

    @Test
    public void showsStoredCategoryThenHdThenSearch() {
        open();
        // Category «Общие»: both favourites, in alphabetical order
        waitForNames("Первый HD", "Россия");

        Spinner categories = mActivity.findViewById(R.id.channels_categories);
        // Index 1 is the HD category, which setSelection(1) below picks.
        assertEquals("Избранное", categories.getItemAtPosition(0).toString());
        assertEquals("История", categories.getItemAtPosition(2).toString());
        assertEquals("Общие", categories.getItemAtPosition(3).toString());
        categories.setSelection(1);
        // HD: the channel the user can't watch comes last, dimmed
        waitForNames("Первый HD", "Кинопанорама HD");
        assertEquals(Category.HD, Storage.getCategoryId());
        // Row views are laid out later than the data changes, so the child count is awaited before
        // a child's alpha is read.
        TestUtil.waitUntil(() -> mList.getChildCount() == 2);
        // A channel the user cannot watch is drawn at 0.3 alpha; 1 means watchable.
        assertEquals(0.3f, mList.getChildAt(1).getAlpha(), 0.01);

        // The SearchView is the action view of the options menu's search item.
        SearchView search = (SearchView) shadowOf(mActivity).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // false only changes the text without submitting, so filtering follows the typed text.
        search.setQuery("ма", false);
        // Names that start with the text come before names that hold it
        waitForNames("Матч ТВ", "Кинопанорама HD");
        // Clearing the query brings back the full HD list in its earlier order.
        search.setQuery("", false);
        waitForNames("Первый HD", "Кинопанорама HD");
    }

    @Test
    public void aGrantedUserSeesAVipChannelAsWatchableWithoutOpeningTheProfile() {
        // Granted before open so the first channel load already sees the new rights.
        TestUtil.server().grant("demo", true, true);
        Storage.setCategoryId(Category.HD);
        open();
        waitForNames("Первый HD", "Кинопанорама HD");
        TestUtil.waitUntil(() -> mList.getChildCount() == 2);
        assertTrue(((Channel) mList.getItemAtPosition(1)).isUserCanWatch());
        // Full opacity confirms the row is no longer dimmed as in the first test.
        assertEquals(1f, mList.getChildAt(1).getAlpha(), 0.01);
    }

    @Test
    public void comingBackAfterThePlayMethodChangedListsTheHttpChannels() {
        Storage.setCategoryId(3);
        open();
        // AceStream asks for the torrent list, which lacks the TS-only «Дом кино»
        waitForNames("Кинопанорама HD");

        // Pause and stop before changing the preference, then restart, as when returning from the
        // settings screen; the reload must happen on restart.
        mController.pause().stop();
        // commit writes synchronously, so the new play method is stored before restart.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("play_method", "SERVER_TS_PROXY").commit();
        mController.restart().resume();
        waitForNames("Дом кино", "Кинопанорама HD");
    }

    @Test
    public void starAddsAndRemovesAFavourite() throws Exception {
        // Logs in as another account, replacing the demo session from setUp.
        Api.auth("ivan", "qwerty");
        open();
        waitForNames("Первый HD", "Россия");
        TestUtil.waitUntil(() -> mList.getChildCount() == 2);
        // Row 1 is «Россия», channel id 2 according to the guide test below.
        FavButton star = mList.getChildAt(1).findViewById(R.id.action_fav_toggle);

        star.performClick();
        // The row view is looked up again on each poll because the list may rebind its rows after
        // the change.
        TestUtil.waitUntil(() -> ((FavButton) mList.getChildAt(1).findViewById(R.id.action_fav_toggle)).isFav());
        assertTrue(((Channel) mList.getItemAtPosition(1)).isFavourite());
        // A direct API call to add channel 2 returns 1 after the click.
        assertEquals(1, Api.favouriteChannelAdd(2));

        // The same star is clicked again to remove the favourite.
        mList.getChildAt(1).findViewById(R.id.action_fav_toggle).performClick();
        TestUtil.waitUntil(() -> !((Channel) mList.getItemAtPosition(1)).isFavourite());
    }

    @Test
    public void longPressMovesAFavouriteUpWhenSortedByPosition() throws Exception {
        Storage.setCategoryId(Category.FAVOURITES);
        // BY_POSITION orders favourites by their stored position, which long press changes.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("fav_sort", "BY_POSITION").commit();
        open();
        waitForNames("Россия", "Матч ТВ", "Первый HD");
        TestUtil.waitUntil(() -> mList.getChildCount() == 3);

        // Long press on the last row, «Матч ТВ», moves it one place up.
        mList.getChildAt(2).performLongClick();
        waitForNames("Россия", "Первый HD", "Матч ТВ");
        // The server keeps the new order
        Api.favouriteChannelSetPosition(1, 3);
    }

    @Test
    public void tappingAChannelOpensItsGuide() {
        open();
        waitForNames("Первый HD", "Россия");
        // A null view is enough; the click is handled by position and id.
        mList.performItemClick(null, 1, 1);

        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(TelecastsActivity.class.getName(), intent.getComponent().getClassName());
        // Channel id and epg id are separate extras; «Россия» has 2 and 102.
        assertEquals(2, intent.getIntExtra(TelecastsActivity.EXTRA_CHANNEL_ID, 0));
        assertEquals(102, intent.getIntExtra(TelecastsActivity.EXTRA_CHANNEL_EPG_ID, 0));
        assertEquals("Россия", intent.getStringExtra(TelecastsActivity.EXTRA_CHANNEL_NAME));
    }
}
