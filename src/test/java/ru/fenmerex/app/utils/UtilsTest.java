package ru.fenmerex.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.fenmerex.app.managers.streamer.ResourceType;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void versionsCompareByNumberPartByPart() {
        assertEquals(-1, Utils.compareVersions("4.0.35", "4.0.36"));
        assertEquals(1, Utils.compareVersions("4.0.100", "4.0.35"));
        assertEquals(1, Utils.compareVersions("4.1", "4.0.35"));
        assertEquals(0, Utils.compareVersions("4.0", "4.0.0"));
        assertThrows(IllegalArgumentException.class, () -> Utils.compareVersions("4.0.x", "4.0"));
    }

    @Test
    public void localProxyUrlNamesTheResourceType() {
        LocalTsProxySourceUrlBuilder builder = new LocalTsProxySourceUrlBuilder().setHost("127.0.0.1").setPort(8081).setResourceId(42);
        assertEquals("http://127.0.0.1:8081/archive/play?id=42", builder.setResourceType(ResourceType.RECORD).toString());
        assertEquals("http://127.0.0.1:8081/channels/play?id=42", builder.setResourceType(ResourceType.CHANNEL).toString());
    }
}
