/*
 * Holds one channel as read from the API JSON, with fields named after the wire keys. Favourite
 * state lives in fav_pos. Watch permission combines the channel's access type with the session and
 * user info kept in Storage. The last play time is looked up in History by channel id.
 */
package ru.fenmerex.app.models;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

import ru.fenmerex.app.managers.history.History;
import ru.fenmerex.app.managers.storage.Storage;

public class Channel {

    @SuppressWarnings("unused")
    private static final String TAG = "Channel";

    private int id;
    private int epg_id;
    private int category_id;
    private String name;
    @Nullable
    private String logo;
    private int fav_pos;
    private boolean adult;
    /**
     * Filled from the strings free, reg, vip and ts through the SerializedName values below.
     */
    private AccessType access;

    public Channel() {
    }

    public String getName() {
        return name;
    }

    public int getEpgId() {
        return epg_id;
    }

    public boolean isAdult() {
        return adult;
    }

    public int getCategoryId() {
        return category_id;
    }

    public int getFavouritePos() {
        return fav_pos;
    }

    @Nullable
    public String getLogoUrl() {
        return logo;
    }

    public int getId() {
        return id;
    }

    public boolean isFavourite() {
        // Zero, which is the default when the key is absent, or any negative value means the
        // channel is not a favourite.
        return fav_pos > 0;
    }

    public boolean isHd() {
        // Case-sensitive substring test: "Sport HD" counts as HD, while "Sport HD/SD" and "Sport
        // hd" do not.
        return getName().contains("HD") && !getName().contains("SD");
    }

    public boolean isUserCanWatch() {
        // A null access, as when the JSON has no access key, makes this switch throw
        // NullPointerException.
        switch (access) {
            case FREE:
                return true;
            case REG:
                return !Storage.isAnonymousSession();
            case VIP: {
                UserInfo userInfo = Storage.getUserInfo();
                // If no user info is cached yet, access is denied.
                return userInfo != null && userInfo.hasVipStatus();
            }
            case TS: {
                UserInfo userInfo = Storage.getUserInfo();
                return userInfo != null && userInfo.hasTsProxyAccess();
            }
            default:
                throw new RuntimeException("Unsupported access type");
        }
    }

    @Nullable
    public DateTime getLastPlayTime() {
        return History.getChannel(getId());
    }

    @Override
    public String toString() {
        return getName();
    }

    public void setFavourite(int fav_pos) {
        this.fav_pos = fav_pos;
    }

    private enum AccessType {
        @SerializedName("free")
        FREE,
        @SerializedName("reg")
        REG,
        @SerializedName("vip")
        VIP,
        @SerializedName("ts")
        TS,
    }

}
