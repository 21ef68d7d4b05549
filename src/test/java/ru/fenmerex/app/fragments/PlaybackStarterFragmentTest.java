/*
 * Checks what tapping a telecast starts for each play method set in the default SharedPreferences.
 * setUp points the tests at the ApiServer, logs in, hosts StreamerService and installs a player.
 * Each test may grant the account access, writes preferences, taps a telecast with a given status
 * through tapTelecast, then reads the VIEW intent the activity started for a result, or the dialog
 * shown instead. The history package is instrumented so that History reads Robolectric's clock and
 * a test can let minutes pass before the player returns.
 */
package ru.fenmerex.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import ru.fenmerex.app.TestUtil;
import ru.fenmerex.app.activities.TelecastsActivity;
import ru.fenmerex.app.managers.history.History;
import ru.fenmerex.app.managers.streamer.noxbitengine.NoxbitEngineStarter;
import ru.fenmerex.app.models.Telecast;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
// History's clock is Robolectric's, so a test can let minutes pass
@Config(instrumentedPackages = "ru.fenmerex.app.managers.history")
public class PlaybackStarterFragmentTest {
    /**
     * Set by tapTelecast; every test taps a telecast, and tearDown destroys the controller without
     * a null check.
     */
    private ActivityController<TelecastsActivity> mController;
    private TelecastsActivity mActivity;
    private ApiServer mServer;

    @Before
    public void setUp() {
        mServer = TestUtil.server();
        TestUtil.logIn();
        TestUtil.hostStreamerService();
        TestUtil.installPlayer();
    }

    @After
    public void tearDown() {
        // Takes back the access granted with grant("demo", false, true), so the next test starts
        // from the refusal that refusedSourceShowsTheApiError expects.
        mServer.grant("demo", false, false);
        mController.pause().stop().destroy();
    }

    /**
     * Takes keys and values in pairs: an odd count throws ArrayIndexOutOfBoundsException at i + 1.
     * Only strings are written, so a boolean such as ts_use_hls is set on its own.
     */
    private void setPreferences(String... keysAndValues) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < keysAndValues.length; i += 2)
            editor.putString(keysAndValues[i], keysAndValues[i + 1]);
        // commit writes synchronously, so the preferences are in place before the activity opens
        // and reads them.
        editor.commit();
    }

    /**
     * Opens the guide of the stand-in's channel 1 and taps the first telecast with the status, of
     * today or, for a past one, of yesterday.
     */
    private void tapTelecast(Telecast.Status status) {
        Intent intent = new Intent()
                .putExtra(TelecastsActivity.EXTRA_CHANNEL_ID, 1)
                .putExtra(TelecastsActivity.EXTRA_CHANNEL_EPG_ID, 101)
                .putExtra(TelecastsActivity.EXTRA_CHANNEL_NAME, "Первый HD");
        mController = Robolectric.buildActivity(TelecastsActivity.class, intent).setup().visible();
        mActivity = mController.get();
        // A past recorded telecast is looked for on yesterday's page (daysAgo 1); any other status
        // is looked for on today's page.
        ListView list = TelecastsFragmentTest.page(mActivity, status == Telecast.Status.PAST_RECORDED ? 1 : 0).getListView();
        TestUtil.waitUntil(() -> list.getCount() > 0);
        // The first telecast with the wanted status is clicked, at position i and with id i, and
        // the loop ends there.
        for (int i = 0; i < list.getCount(); i++)
            if (((Telecast) list.getItemAtPosition(i)).getStatus() == status) {
                list.performItemClick(null, i, i);
                return;
            }
        // Reached only when the loaded day holds no telecast with that status.
        throw new AssertionError("no telecast " + status);
    }

    private ShadowActivity.IntentForResult waitForPlayer() {
        ShadowActivity.IntentForResult[] player = new ShadowActivity.IntentForResult[1];
        TestUtil.waitUntil(() -> (player[0] = shadowOf(mActivity).getNextStartedActivityForResult()) != null);
        assertEquals(Intent.ACTION_VIEW, player[0].intent.getAction());
        assertEquals("video/*", player[0].intent.getType());
        return player[0];
    }

    @Test
    public void serverTsProxyPlaysTheAiringChannelInZoneWithHls() {
        mServer.grant("demo", false, true);
        // The zone value lands in the URL path, and the HLS flag turns the stream into index.m3u8;
        // for example, zone 2 and channel 1 give baseUrl + "/ts/2/channel/1/index.m3u8".
        setPreferences("play_method", "SERVER_TS_PROXY", "ts_zone", "2");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("ts_use_hls", true).commit();

        tapTelecast(Telecast.Status.AIRING_NOW);

        assertEquals(mServer.baseUrl() + "/ts/2/channel/1/index.m3u8", waitForPlayer().intent.getDataString());
    }

    @Test
    public void pastRecordedTelecastPlaysItsRecord() {
        mServer.grant("demo", false, true);
        setPreferences("archive_play_method", "SERVER_TS_PROXY");

        tapTelecast(Telecast.Status.PAST_RECORDED);

        // The regex strips the trailing number and "/stream.ts". For example, baseUrl +
        // "/ts/1/archive/12345/stream.ts" becomes baseUrl + "/ts/1/archive/", so the check does
        // not depend on which record was tapped.
        assertEquals(mServer.baseUrl() + "/ts/1/archive/", waitForPlayer().intent.getDataString().replaceAll("\\d+/stream.ts$", ""));
    }

    @Test
    public void refusedSourceShowsTheApiError() {
        // No grant is made, so the server refuses the source, the API's message is shown and no
        // player is started.
        setPreferences("play_method", "SERVER_TS_PROXY");

        tapTelecast(Telecast.Status.AIRING_NOW);

        TestUtil.waitForDialogText("Нет доступа к этому каналу");
        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
    }

    @Test
    public void localTsProxyPlaysFromTheStoredAddress() {
        setPreferences("play_method", "LOCAL_TS_PROXY", "local_ts_proxy_ip", "127.0.0.1", "local_ts_proxy_port", "9090");

        tapTelecast(Telecast.Status.AIRING_NOW);

        assertEquals("http://127.0.0.1:9090/channels/play?id=1", waitForPlayer().intent.getDataString());
    }

    @Test
    public void noxbitStartsItsServiceThenThePlayer() {
        // Registers a service for the Noxbit action so that starting it resolves; the last started
        // service must carry that action.
        TestUtil.installService("com.noxbit.noxbitengine", NoxbitEngineStarter.NOXBIT_SERVICE_ACTION);
        setPreferences("play_method", "NOXBIT_ENGINE");

        tapTelecast(Telecast.Status.AIRING_NOW);

        assertEquals("http://localhost:6689/stream/nox-first", waitForPlayer().intent.getDataString());
        List<Intent> services = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        assertEquals(NoxbitEngineStarter.NOXBIT_SERVICE_ACTION, services.get(services.size() - 1).getAction());
    }

    @Test
    public void noxbitMissingOffersItsInstall() {
        // Without the Noxbit service installed, a dialog naming Noxbit is shown and no player is
        // started.
        setPreferences("play_method", "NOXBIT_ENGINE");

        tapTelecast(Telecast.Status.AIRING_NOW);

        TestUtil.waitForDialogText("Noxbit");
        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
    }

    @Test
    public void watchingLongerThanThreeMinutesGoesToHistory() {
        mServer.grant("demo", false, true);
        setPreferences("play_method", "SERVER_TS_PROXY");

        tapTelecast(Telecast.Status.AIRING_NOW);
        ShadowActivity.IntentForResult player = waitForPlayer();
        // Four minutes pass between the player's start and its return, more than the three minutes
        // History needs. Idling the main looper then runs the work posted on the return before
        // History is checked.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        shadowOf(mActivity).receiveResult(player.intent, android.app.Activity.RESULT_OK, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertNotNull(History.getChannel(1));
    }
}
