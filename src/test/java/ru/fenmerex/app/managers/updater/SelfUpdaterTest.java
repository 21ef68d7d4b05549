package ru.fenmerex.app.managers.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Button;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;

import ru.fenmerex.app.TestUtil;
import ru.fenmerex.app.activities.ChannelsActivity;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SelfUpdaterTest {
    private ApiServer mServer;
    private ActivityController<ChannelsActivity> mController;

    @Before
    public void setUp() {
        mServer = TestUtil.server();
        TestUtil.logIn();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        mServer.setVersion("4.0.35", "4.0.0");
        mController.pause().stop().destroy();
    }

    /**
     * Starts the app's main screen and waits for the update check to answer.
     */
    private AlertDialog start() {
        mController = Robolectric.buildActivity(ChannelsActivity.class).setup().visible();
        TestUtil.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionInstallsTheDownloadedFile() throws Exception {
        mServer.setVersion("4.0.36", "4.0.0");
        AlertDialog dialog = start();
        assertNotNull(TestUtil.findText(dialog.getWindow().getDecorView(), "Доступна новая версия 4.0.36.\n\n• Исправления ошибок"));
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChannelsActivity activity = mController.get();
        Intent[] installer = new Intent[1];
        TestUtil.waitUntil(() -> (installer[0] = shadowOf(activity).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(installer[0].getAction()));

        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        assertEquals("content", installer[0].getData().getScheme());
        assertEquals(activity.getPackageName(), installer[0].getData().getAuthority());
        try (InputStream apk = activity.getContentResolver().openInputStream(installer[0].getData())) {
            assertEquals("FENMEREX-APK 4.0.36", new String(IOUtils.toByteArray(apk), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void unsupportedVersionMustUpdate() {
        mServer.setVersion("4.0.40", "4.0.36");
        AlertDialog dialog = start();
        assertNotNull(TestUtil.findText(dialog.getWindow().getDecorView(), "Доступна новая версия 4.0.40. Текущая версия больше не поддерживается, обновление обязательно.\n\n• Исправления ошибок"));
        Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(cancel == null || !cancel.isShown());
    }

    @Test
    public void sameVersionShowsNothing() {
        mController = Robolectric.buildActivity(ChannelsActivity.class).setup().visible();
        android.widget.ListView list = mController.get().findViewById(ru.fenmerex.app.R.id.channels_list);
        // Once no background task runs, the version's answer has come
        TestUtil.waitUntil(() -> list.getCount() > 0 && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        TestUtil.waitUntil(() -> true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNull(dialog);
    }
}
