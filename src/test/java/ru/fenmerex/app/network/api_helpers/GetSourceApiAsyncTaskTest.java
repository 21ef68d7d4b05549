package ru.fenmerex.app.network.api_helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.fenmerex.app.TestUtil;
import ru.fenmerex.app.managers.streamer.ResourceType;

@RunWith(RobolectricTestRunner.class)
public class GetSourceApiAsyncTaskTest {
    @Before
    public void setUp() {
        TestUtil.logIn();
    }

    private static SourceUrl source(String playMethod, boolean lowQuality, ResourceType type, int id) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("play_method", playMethod).putString("archive_play_method", playMethod)
                .putBoolean("ace_low_quality", lowQuality).commit();
        return new GetSourceApiAsyncTask(id, type) {
        }.callApiInBackground();
    }

    @Test
    public void theSourceFollowsThePlayMethod() throws Exception {
        SourceUrl ace = source("ACE_ENGINE", false, ResourceType.CHANNEL, 1);
        assertEquals("contentid", ace.getType());
        assertEquals("a1b2c3d4e5f60718293a4b5c6d7e8f9012345678", ace.getSource());
        assertNotEquals(ace.getSource(), source("ACE_ENGINE", true, ResourceType.CHANNEL, 1).getSource());
        // The local proxy is asked for with the engine's source
        assertEquals(ace.getSource(), source("LOCAL_TS_PROXY", false, ResourceType.CHANNEL, 1).getSource());
        assertEquals("http://localhost:6689/stream/nox-first", source("NOXBIT_ENGINE", false, ResourceType.CHANNEL, 1).getSource());
        assertThrows(RuntimeException.class, () -> source("NOXBIT_ENGINE", false, ResourceType.RECORD, 1));
    }
}
