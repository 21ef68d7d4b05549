/*
 * Robolectric test of the settings screen. tap finds a preference's row in the activity's list,
 * clicks it and returns the dialog it opens. choose picks an item from such a dialog, and
 * enterPort types into the port field and confirms. After each step the main looper is idled, then
 * the test checks both what Storage returns and the summary. An out-of-range port must leave the
 * previous port and summary in place.
 */
package ru.fenmerex.app.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.fenmerex.app.TestUtil;
import ru.fenmerex.app.managers.storage.PlayMethod;
import ru.fenmerex.app.managers.storage.Storage;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsActivity mActivity;

    @Before
    public void setUp() {
        TestUtil.logIn();
        // Logged in first because the zone list below comes from the server.
        mActivity = Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
    }

    /**
     * Taps the preference's row and returns the dialog it opens.
     */
    @SuppressWarnings("deprecation")
    private Dialog tap(String key) {
        ListView list = mActivity.getListView();
        // The adapter also holds rows other than this preference, so rows are matched by object
        // identity.
        ListAdapter adapter = list.getAdapter();
        Preference preference = mActivity.findPreference(key);
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == preference) {
                // A freshly built row view stands in as the clicked view; the click itself goes by
                // position.
                list.performItemClick(adapter.getView(i, null, list), i, i);
                // Clicking a DialogPreference shows its dialog, which getDialog then returns.
                return ((DialogPreference) preference).getDialog();
            }
        // Fails when the key has no row on the screen.
        throw new AssertionError("no row " + key);
    }

    private void choose(String key, int item) {
        AlertDialog dialog = (AlertDialog) tap(key);
        // Picks the list item by index, as a tap would.
        shadowOf(dialog).clickOnItem(item);
        // The list posts its dismissal to the dialog's window, which Robolectric never attaches:
        // the host runs it
        dialog.dismiss();
        // Runs the posted work, including the dismissal, before the test reads Storage.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("deprecation")
    private void enterPort(String port) {
        // The dialog must be open so its text field is part of the shown form.
        AlertDialog dialog = (AlertDialog) tap("local_ts_proxy_port");
        ((EditTextPreference) mActivity.findPreference("local_ts_proxy_port")).getEditText().setText(port);
        // OK commits the typed text to the preference.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("deprecation")
    @Test
    public void choicesChangeWhatStorageReads() {
        // Item 2 of the play method list is the server TS proxy.
        choose("play_method", 2);
        assertEquals(PlayMethod.SERVER_TS_PROXY, Storage.getPlayMethod());
        // The summary shows the chosen entry's label.
        assertEquals("TS-прокси на сервере", mActivity.findPreference("play_method").getSummary());

        // The zones come from the stand-in
        TestUtil.waitUntil(() -> mActivity.findPreference("ts_zone").isEnabled());
        choose("ts_zone", 1);
        // Storage keeps the zone id, while the summary below shows its name.
        assertEquals("2", Storage.getTsZone());
        assertEquals("Европа", mActivity.findPreference("ts_zone").getSummary());

        enterPort("9090");
        assertEquals(9090, Storage.getLocalTsProxyPort());
        // 70000 is above the highest port, 65535, so the stored port stays 9090.
        enterPort("70000");
        assertEquals(9090, Storage.getLocalTsProxyPort());
        // The summary also keeps showing the last accepted port.
        assertEquals("Порт 9090", mActivity.findPreference("local_ts_proxy_port").getSummary());
    }
}
