/*
 * Reply describing the latest release: a version string, changelog lines, whether the running
 * version is still supported, and a download URL that may be null. All fields are private and read
 * through getters.
 */
package ru.fenmerex.app.network.models;

import android.support.annotation.Nullable;

@SuppressWarnings("CanBeFinal")
public class Version extends ApiResponse {
    private String last_version;
    private String[] changelog;
    private boolean support;
    private String download_url;

    public String getLastVersion() {
        return last_version;
    }

    public String[] getChangelog() {
        return changelog;
    }

    public boolean isCurrentVersionSupported() {
        return support;
    }

    @Nullable
    public String getDownloadUrl() {
        return download_url;
    }
}
