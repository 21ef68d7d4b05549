/*
 * Runs the AceStream playback path under Robolectric. setUp logs in, hosts StreamerService and
 * installs a player. installEngine makes the engine's bind intent resolve to a given binder. watch
 * opens the guide of a channel, picks Watch, and hands the recorded start intent to the service
 * controller, because Robolectric only records started services and does not run them. The tests
 * check the player's URL and stream, the error dialogs, the offer to install a missing engine, a
 * failing engine start, and the unbinding when the starter stops early.
 */
package ru.fenmerex.app.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;

import org.acestream.engine.service.v0.IAceStreamEngine;
import org.acestream.engine.service.v0.IAceStreamEngineCallback;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.List;

import ru.fenmerex.app.R;
import ru.fenmerex.app.TestUtil;
import ru.fenmerex.app.activities.TelecastsActivity;
import ru.fenmerex.app.managers.streamer.StreamerService;
import ru.fenmerex.app.managers.streamer.aceengine.AceEngineStarter;
import standin.AceEngineStandIn;

@RunWith(RobolectricTestRunner.class)
public class AcePlaybackTest {
    /**
     * Set by watch and by engineErrorShowsItsMessageOnce; it stays null in
     * stopBeforeTheEngineConnectsReleasesItsBinding, which is why tearDown checks it.
     */
    private ActivityController<TelecastsActivity> mController;
    private ServiceController<StreamerService> mStreamer;
    private Application mApp;

    @Before
    public void setUp() {
        TestUtil.logIn();
        mStreamer = TestUtil.hostStreamerService();
        TestUtil.installPlayer();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (mController != null)
            mController.pause().stop().destroy();
    }

    private void installEngine(IAceStreamEngine.Stub binder) {
        // The binding only resolves for an intent with both the interface name as action and this
        // component, so the app must bind with exactly that pair to receive the binder.
        ComponentName engine = TestUtil.installService("org.acestream.engine", IAceStreamEngine.class.getName());
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IAceStreamEngine.class.getName()).setComponent(engine), engine, binder);
    }

    /**
     * An engine that never reports back.
     */
    private static class SilentEngine extends IAceStreamEngine.Stub {
        /**
         * All three methods return at once and call nothing back, so a bind to this engine
         * connects but never reports progress.
         */
        @Override
        public void registerCallback(IAceStreamEngineCallback callback) {
        }

        @Override
        public void unregisterCallback(IAceStreamEngineCallback callback) {
        }

        @Override
        public void startEngine() throws RemoteException {
        }
    }

    /**
     * Opens the guide of the stand-in's channel, chooses Watch, and starts StreamerService as the
     * device would.
     */
    private TelecastsActivity watch(int channelId, int epgId) {
        Intent intent = new Intent()
                .putExtra(TelecastsActivity.EXTRA_CHANNEL_ID, channelId)
                .putExtra(TelecastsActivity.EXTRA_CHANNEL_EPG_ID, epgId)
                .putExtra(TelecastsActivity.EXTRA_CHANNEL_NAME, "");
        mController = Robolectric.buildActivity(TelecastsActivity.class, intent).setup().visible();
        TelecastsActivity activity = mController.get();
        shadowOf(activity).clickMenuItem(R.id.action_watch);

        // A one-element array lets the lambda store the match, since a lambda can only capture
        // effectively final locals; if several started intents carry EXTRA_SOURCE, the last one
        // wins.
        Intent[] started = new Intent[1];
        TestUtil.waitUntil(() -> {
            List<Intent> services = shadowOf(mApp).getAllStartedServices();
            for (Intent service : services)
                if (service.hasExtra(StreamerService.EXTRA_SOURCE))
                    started[0] = service;
            return started[0] != null;
        });
        // Delivers the intent with flags 0 and startId 1 to the service hosted in setUp, so the
        // streaming work really runs.
        mStreamer.withIntent(started[0]).startCommand(0, 1);
        return activity;
    }

    @Test
    public void playerGetsTheRepeatedStreamOfTheEngine() throws Exception {
        installEngine(new AceEngineStandIn());

        TelecastsActivity activity = watch(1, 101);
        ShadowActivity.IntentForResult[] player = new ShadowActivity.IntentForResult[1];
        // The assignment inside the condition keeps polling until the activity has started
        // something for a result, and keeps that request.
        TestUtil.waitUntil(() -> (player[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);

        Uri uri = player[0].intent.getData();
        assertEquals("localhost", uri.getHost());
        assertEquals("/video.mp4", uri.getPath());
        // Reads the whole stream over HTTP from the localhost address the player was given, and
        // expects the same bytes the engine class produces for that content id.
        byte[] stream = IOUtils.toByteArray(new URL(uri.toString()));
        assertArrayEquals(AceEngineStandIn.content("a1b2c3d4e5f60718293a4b5c6d7e8f9012345678"), stream);

        // The player's return stops the service
        shadowOf(activity).receiveResult(player[0].intent, Activity.RESULT_OK, null);
        assertEquals(StreamerService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void engineErrorShowsItsMessageOnce() {
        installEngine(new AceEngineStandIn());
        // Channel 7 with EPG id 107 is the one whose playback ends in the engine error "content
        // not found", as the assertions below expect.
        watch(7, 107);

        TestUtil.waitForDialogText("Ошибка AceEngine");
        assertNotNull(TestUtil.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "content not found"));
        ShadowDialog.getLatestDialog().dismiss();

        // The next guide does not show the error again
        mController.pause().stop().destroy();
        // The reopened guide gets an empty intent, so it carries none of the first one's channel
        // extras.
        mController = Robolectric.buildActivity(TelecastsActivity.class, new Intent()).setup();
        TestUtil.waitUntil(() -> true);
        // If no new dialog was created, getLatestDialog still returns the one dismissed above, so
        // a false isShowing means the error did not come up again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void missingEngineOffersItsInstall() {
        // No engine is installed here, so the bind has nothing to resolve to and the dialog
        // offering AceStream Engine is expected.
        watch(1, 101);

        TestUtil.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(TestUtil.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "AceStream Engine"));
    }

    @Test
    public void engineThatFailsToStartShowsTheError() {
        // An anonymous SilentEngine whose startEngine throws, so the app's call to start the
        // engine fails through the binder.
        installEngine(new SilentEngine() {
            @Override
            public void startEngine() throws RemoteException {
                throw new RemoteException("engine died");
            }
        });
        watch(1, 101);

        TestUtil.waitForDialogText("Не удалось связаться со службой AceEngine");
    }

    @Test
    public void stopBeforeTheEngineConnectsReleasesItsBinding() {
        installEngine(new SilentEngine());
        // The starter is driven directly, with no activity, so only its own binding is counted.
        AceEngineStarter starter = new AceEngineStarter(mApp);
        starter.start();

        // Stopped while the engine's connection is still on its way
        starter.stop();
        // Exactly one connection must be unbound: the one made by start, released by stop even
        // though it never connected.
        assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());
    }
}
