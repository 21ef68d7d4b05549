package ru.fenmerex.app.managers.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.UUID;

import ru.fenmerex.app.managers.streamer.ResourceType;
import ru.fenmerex.app.models.UserInfo;

/**
 * Static access to the app's default preferences. setApplicationContext must run before any other
 * call, or getPrefs fails.
 */
public class Storage {
    private static final String TAG = "Storage";

    // Weak reference to main application context
    private static WeakReference<Context> sContextWeakRef;

    // User info object singleton
    private static UserInfo sUserInfo;

    // Kill user stored data forever
    public static void clearForLogout() {
        // Only login-related keys and category 1's scroll position are removed. The uuid, the
        // settings and other categories' scroll positions remain.
        getPrefs().edit()
                .remove("username")
                .remove("password")
                .remove("session")
                .remove("is_anonymous_session")
                .remove("category_id")
                .remove("category_1_channels_list_scroll_pos")
                .apply();
    }

    // Retrieve application preferences
    private static SharedPreferences getPrefs() {
        // The context is held weakly; once it is collected, every preference access throws.
        Context context = sContextWeakRef.get();

        if (context != null)
            // Default preferences with app scope
            return PreferenceManager.getDefaultSharedPreferences(context);
        else
            // This should not occur
            throw new RuntimeException("Weak reference to current app Context is lost");
    }

    // Returning stored category id
    public static int getCategoryId() {
        return getPrefs().getInt("category_id", DEFAULT_CATEGORY_ID);
    }

    public static int getChannelsListScrollPos(int categoryId) {
        // For example, category 3 gives "category_3_channels_list_scroll_pos". This must match the
        // key built in setChannelsListScrollPos and the literal removed in clearForLogout.
        String key = "category_" + Integer.toString(categoryId) + "_channels_list_scroll_pos";
        return getPrefs().getInt(key, 0);
    }

    // Returning favourites sort type, using preference
    public static FavouritesSort getFavouritesSort() {
        FavouritesSort sort;

        try {
            String sortFromPrefs = getPrefs().getString("fav_sort", "");
            // A missing or unknown name makes valueOf throw IllegalArgumentException, and the
            // default below applies.
            sort = FavouritesSort.valueOf(sortFromPrefs);
        } catch (IllegalArgumentException e) {
            sort = FavouritesSort.ALPHABETICALLY;
        }

        return sort;
    }

    public static String getLocalTsProxyIp() {
        return getPrefs().getString("local_ts_proxy_ip", null);
    }

    // Returning local TS proxy port, using preference
    public static int getLocalTsProxyPort() {
        int port;
        try {
            // The port is stored as text. A missing or non-numeric value falls back to 8081, and
            // no range check is made.
            port = Integer.parseInt(getPrefs().getString("local_ts_proxy_port", ""));
        } catch (NumberFormatException e) {
            port = 8081;
        }
        return port;
    }

    // Returning play method, using preference
    public static PlayMethod getPlayMethod() {
        return getPlayMethod(ResourceType.CHANNEL);
    }

    // Returning play method, using preference
    public static PlayMethod getPlayMethod(ResourceType resourceType) {
        PlayMethod method;

        try {
            // resourceType must not be null. The default branch's RuntimeException is not caught
            // by the IllegalArgumentException handler below.
            switch (resourceType) {
                case CHANNEL:
                    method = PlayMethod.valueOf(getPrefs().getString("play_method", ""));
                    break;
                case RECORD:
                    method = PlayMethod.valueOf(getPrefs().getString("archive_play_method", ""));
                    break;
                default:
                    throw new RuntimeException("Unsupported resource type");
            }
        } catch (IllegalArgumentException e) {
            method = PlayMethod.ACE_ENGINE;
        }

        return method;
    }

    // Returning player application package name
    public static String getPlayerPackage() {
        String packageName = getPrefs().getString("video_app_package", null);

        // The value "default" is treated like an unset preference and returns null.
        return "default".equals(packageName) ? null : packageName;
    }

    // Session id
    public static String getSession() {
        return getPrefs().getString("session", "");
    }

    // Application startup screen, using preference
    public static StartupCategory getStartupCategory() {
        StartupCategory category;

        try {
            category = StartupCategory.valueOf(getPrefs().getString("startup_category", ""));
        } catch (IllegalArgumentException e) {
            category = StartupCategory.LAST;
        }

        return category;
    }

    // TS proxy zone, using preference
    public static String getTsZone() {
        return getPrefs().getString("ts_zone", "1");
    }

    // This will return an object only if its corresponding setter was called
    @Nullable
    public static UserInfo getUserInfo() {
        // Held only in memory, so it is null again after a process restart until setUserInfo runs.
        return sUserInfo;
    }

    // UUID
    public static String getUuid() {
        // Generated once and persisted, so later calls return the same id until preferences are
        // cleared.
        String uuid = getPrefs().getString("uuid", "");

        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            getPrefs().edit().putString("uuid", uuid).apply();
        }

        return uuid;
    }

    // Checking if session user is anonymous (by using saved session)
    public static boolean isAnonymousSession() {
        // Is this session exists?
        boolean sessionNotExists = getPrefs().getString("session", "").equals("");
        // Was this session anonymous?
        boolean userIsAnonymous = getPrefs().getString("username", "").equals("anonymous");

        // The derived value is used only when "is_anonymous_session" is absent. After
        // clearForLogout removes it along with "session", this yields true.
        boolean defaultVal = sessionNotExists || userIsAnonymous;

        return getPrefs().getBoolean("is_anonymous_session", defaultVal);
    }

    // Returning AceStream engine quality (regular or low), using preference
    public static boolean isAceLowQuality() {
        return getPrefs().getBoolean("ace_low_quality", false);
    }

    // Returning whether TS proxy should use HLS, using preference
    public static boolean isTsUseHls() {
        return getPrefs().getBoolean("ts_use_hls", false);
    }

    // Must be called on application start
    public static void setApplicationContext(Context context) {
        sContextWeakRef = new WeakReference<>(context);
    }

    // Storing given category id into settings
    public static void setCategoryId(int categoryId) {
        getPrefs().edit().putInt("category_id", categoryId).apply();
    }

    // Storing given scroll position for given category id
    public static void setChannelsListScrollPos(int categoryId, int position) {
        String key = "category_" + Integer.toString(categoryId) + "_channels_list_scroll_pos";
        getPrefs().edit().putInt(key, position).apply();
    }

    // Store session data into preferences
    public static void setSession(String sessionId, boolean isAnonymous) {
        // Both keys are written in one edit, so isAnonymousSession sees the flag that matches this
        // session.
        getPrefs().edit()
                .putString("session", sessionId)
                .putBoolean("is_anonymous_session", isAnonymous)
                .apply();
    }

    // Sets user information
    public static void setUserInfo(UserInfo userInfo) {
        sUserInfo = userInfo;
    }

    /**
     * Returned by getCategoryId when no category has been stored.
     */
    public static final int DEFAULT_CATEGORY_ID = 1;
}
