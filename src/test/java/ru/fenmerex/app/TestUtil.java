package ru.fenmerex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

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
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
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
        Context app = RuntimeEnvironment.getApplication();
        ServiceController<StreamerService> service = Robolectric.buildService(StreamerService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, StreamerService.class), service.get().onBind(null));
        return service;
    }
}
