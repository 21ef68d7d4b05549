/*
 * Robolectric tests of the login form. setUp starts the test server and builds LauncherActivity.
 * logIn types a username and password and clicks the button, and each test polls the main looper
 * until the background login reports. The right password must finish the activity, start
 * ChannelsActivity and store a non-anonymous session. A wrong one must show the API's
 * incorrect-login message and leave the form usable.
 */
package ru.fenmerex.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.fenmerex.app.R;
import ru.fenmerex.app.TestUtil;
import ru.fenmerex.app.managers.storage.Storage;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private LauncherActivity mActivity;

    @Before
    public void setUp() {
        // Starts the shared test server before any request; its return value is not needed.
        TestUtil.server();
        mActivity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    private void logIn(String username, String password) {
        ((EditText) mActivity.findViewById(R.id.login_username)).setText(username);
        ((EditText) mActivity.findViewById(R.id.login_password)).setText(password);
        // The click starts the login; its result arrives later on the main thread.
        mActivity.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void rightPasswordOpensChannelListAndStoresSession() {
        logIn("demo", "demo123");
        // Finishing is the sign that login succeeded and navigation happened.
        TestUtil.waitUntil(() -> mActivity.isFinishing());

        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ChannelsActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(Storage.getSession().isEmpty());
        assertFalse(Storage.isAnonymousSession());
    }

    @Test
    public void wrongPasswordShowsErrorAndKeepsForm() {
        logIn("demo", "wrong");
        TextView error = mActivity.findViewById(R.id.login_error);
        // Polls until the failed request writes any text into the error view.
        TestUtil.waitUntil(() -> error.getText().length() > 0);

        assertEquals(mActivity.getString(R.string.error_api_incorrect), error.getText().toString());
        assertFalse(mActivity.isFinishing());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        // The button is enabled again, so the user can retry.
        assertTrue(mActivity.findViewById(R.id.login_button).isEnabled());
    }
}
