package ru.fenmerex.app;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Map;

import ru.fenmerex.app.managers.history.History;
import ru.fenmerex.app.managers.storage.Storage;

public class FenmeRex extends Application {
    private static final String TRACKING_ID = "fenmerex-android";

    private static Tracker sTracker;

    /**
     * Hands one analytics hit, built by HitBuilders, to the application's tracker.
     */
    public static void track(Map<String, String> hit) {
        if (sTracker != null)
            sTracker.send(hit);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Storage and History read preferences through this context from now on
        Storage.setApplicationContext(this);
        History.setApplicationContext(this);

        // Channel logos are loaded through the shared ImageLoader
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        sTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
    }
}
