package ru.fenmerex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import ru.fenmerex.app.managers.streamer.StreamerService;
import ru.fenmerex.app.network.Api;
import standin.ApiServer;

/**
 * What the tests share: the API stand-in and waiting for background work to reach the main thread.
 */
public class TestUtil {
    public static ApiServer server() {
        try {
            return ApiServer.shared();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most twenty seconds.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Logs in as the stand-in's demo user, as the login form does.
     */
    public static void logIn() {
        server();
        try {
            Api.auth("demo", "demo123");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits until the latest dialog is showing the text.
     */
    public static void waitForDialogText(String text) {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
    }

    /**
     * The first shown view under root that displays the text, or null.
     */
    public static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * The host's part for StreamerService: Robolectric only records startService, so the run
     * creates the service and answers binds to it with its binder.
     */
    public static ServiceController<StreamerService> hostStreamerService() {
        // Each test is a new process of the app, with a new event bus
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        Context app = RuntimeEnvironment.getApplication();
        ServiceController<StreamerService> service = Robolectric.buildService(StreamerService.class).create();
        ComponentName component = new ComponentName(app, StreamerService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, StreamerService.class), component, service.get().onBind(null));
        return service;
    }

    /**
     * Installs a video player: an app with an activity that views http video.
     */
    public static void installPlayer() {
        ComponentName player = new ComponentName("org.example.player", "org.example.player.PlayerActivity");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        try {
            filter.addDataType("video/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException(e);
        }
        packageManager.addIntentFilterForActivity(player, filter);
    }

    /**
     * Installs another app's service that answers the action.
     */
    public static ComponentName installService(String packageName, String action) {
        ComponentName service = new ComponentName(packageName, packageName + ".Service");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter(action));
        return service;
    }
}
