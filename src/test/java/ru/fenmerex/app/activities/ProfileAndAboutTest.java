/*
 * Robolectric tests of the profile and about screens. The profile test waits for the demo user's
 * data, checks each field, follows the add-funds link and logs out. The anonymous test checks that
 * paid actions are hidden straight after setup. The about test waits for the changelog and
 * compares the version line and every entry exactly.
 */
package ru.fenmerex.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.fenmerex.app.R;
import ru.fenmerex.app.TestUtil;
import ru.fenmerex.app.managers.storage.Storage;
import ru.fenmerex.app.network.Api;

@RunWith(RobolectricTestRunner.class)
public class ProfileAndAboutTest {
    /**
     * Reads a TextView's text as a String, for equality checks.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheUserAndLogsOut() {
        TestUtil.logIn();
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Profile data loads in the background, so the account field is polled until filled.
        TestUtil.waitUntil(() -> text(activity, R.id.profile_account).length() > 0);

        assertEquals("demo@example.com", text(activity, R.id.profile_account));
        assertEquals("150.5 руб.", text(activity, R.id.profile_balance));
        // demo has neither VIP nor TS access, so both rows read «Нет».
        assertEquals("Нет", text(activity, R.id.profile_vip_status));
        assertEquals("Нет", text(activity, R.id.profile_ts_status));

        activity.findViewById(R.id.action_add_funds).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The payment link must end with the current session, so the page knows whose account to
        // fund.
        assertTrue(browser.getDataString().endsWith("session=" + Storage.getSession()));

        activity.findViewById(R.id.action_logout).performClick();
        assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Logout clears the stored session to an empty string.
        assertEquals("", Storage.getSession());
    }

    @Test
    public void anonymousProfileHidesPaidActions() throws Exception {
        TestUtil.server();
        // An anonymous login uses an empty password.
        Api.auth("anonymous", "");
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        // Checked without waiting, so the paid actions must already be hidden when setup returns.
        assertEquals(View.GONE, activity.findViewById(R.id.action_add_funds).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.action_subscribe_to_tsproxy).getVisibility());
    }

    @Test
    public void aboutListsTheChangelogOfThisMajorVersion() {
        TestUtil.server();
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The changelog loads in the background and is polled until filled.
        TestUtil.waitUntil(() -> text(activity, R.id.about_changelog).length() > 0);

        assertEquals("Версия 4.0.35", text(activity, R.id.about_version));
        // Entries run newest first: each starts with its version, has one bulleted line per
        // change, and is separated from the next by a blank line.
        assertEquals("4.0.35\n• Раздел фильмов\n• Исправления ошибок\n\n"
                + "4.0.34\n• Сортировка избранного по позиции\n\n"
                + "4.0.30\n• Воспроизведение через Noxbit\n• TS-прокси в локальной сети", text(activity, R.id.about_changelog));
    }
}
