/*
 * Checks how Storage reads the default SharedPreferences. Values that are unknown, unparsable,
 * empty or absent fall back to defaults; records read their own play method; and clearForLogout
 * ends the session while keeping the device's uuid.
 */
package ru.fenmerex.app.managers.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.fenmerex.app.managers.streamer.ResourceType;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * commit writes synchronously, so Storage reads the value on the next line.
     */
    private static void put(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    @Test
    public void unknownOrMissingValuesFallBack() {
        // Each value falls back: "VLC" is no PlayMethod, so ACE_ENGINE; "port" is not a number, so
        // 8081; an empty sort gives ALPHABETICALLY; an unset startup category gives LAST; an unset
        // zone gives "1"; "default" as package gives null; and an unset category gives
        // DEFAULT_CATEGORY_ID.
        put("play_method", "VLC");
        put("local_ts_proxy_port", "port");
        put("fav_sort", "");
        put("video_app_package", "default");
        assertEquals(PlayMethod.ACE_ENGINE, Storage.getPlayMethod(ResourceType.CHANNEL));
        assertEquals(8081, Storage.getLocalTsProxyPort());
        assertEquals(FavouritesSort.ALPHABETICALLY, Storage.getFavouritesSort());
        assertEquals(StartupCategory.LAST, Storage.getStartupCategory());
        assertEquals("1", Storage.getTsZone());
        assertNull(Storage.getPlayerPackage());
        assertEquals(Storage.DEFAULT_CATEGORY_ID, Storage.getCategoryId());
    }

    @Test
    public void recordsHaveTheirOwnPlayMethod() {
        put("play_method", "NOXBIT_ENGINE");
        put("archive_play_method", "SERVER_TS_PROXY");
        // getPlayMethod() with no argument follows play_method, while RECORD reads
        // archive_play_method.
        assertEquals(PlayMethod.NOXBIT_ENGINE, Storage.getPlayMethod());
        assertEquals(PlayMethod.SERVER_TS_PROXY, Storage.getPlayMethod(ResourceType.RECORD));
    }

    @Test
    public void logoutEndsTheSessionButKeepsTheDevice() {
        // The uuid is read before logout so the check below can show it is unchanged.
        String uuid = Storage.getUuid();
        Storage.setSession("s1", false);
        // Two scroll positions are stored under keys 1 and 2; after logout, key 1 is back to 0
        // while key 2 keeps its 7.
        Storage.setChannelsListScrollPos(1, 5);
        Storage.setChannelsListScrollPos(2, 7);
        assertFalse(Storage.isAnonymousSession());

        Storage.clearForLogout();
        // The session becomes the empty string, which counts as anonymous.
        assertEquals("", Storage.getSession());
        assertTrue(Storage.isAnonymousSession());
        assertEquals(uuid, Storage.getUuid());
        assertEquals(0, Storage.getChannelsListScrollPos(1));
        assertEquals(7, Storage.getChannelsListScrollPos(2));
    }
}
