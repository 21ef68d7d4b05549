/*
 * Builds a local proxy play URL by filling the placeholders of a fixed template with values set
 * through chainable setters. toString produces the string, and toUri parses that same string.
 */
package ru.fenmerex.app.utils;

import android.net.Uri;

import ru.fenmerex.app.managers.streamer.ResourceType;

public class LocalTsProxySourceUrlBuilder {
    public static final String URL_TEMPLATE = "http://%host%:%port%/%resourceType%/play?id=%resourceId%";

    private String mHost;
    private int mPort;
    private ResourceType mResourceType;
    private int mResourceId;

    /**
     * Maps CHANNEL to "channels" and RECORD to "archive" for the path segment; any other value
     * throws.
     */
    private String resourceTypeToString(ResourceType resourceType) {
        switch (resourceType) {
            case CHANNEL:
                return "channels";
            case RECORD:
                return "archive";
        }

        throw new RuntimeException("Unsupported resource type");
    }

    public LocalTsProxySourceUrlBuilder setHost(String host) {
        mHost = host;
        return this;
    }

    public LocalTsProxySourceUrlBuilder setPort(int port) {
        mPort = port;
        return this;
    }

    public LocalTsProxySourceUrlBuilder setResourceId(int resourceId) {
        mResourceId = resourceId;
        return this;
    }

    public LocalTsProxySourceUrlBuilder setResourceType(ResourceType resourceType) {
        mResourceType = resourceType;
        return this;
    }

    @Override
    public String toString() {
        // setHost and setResourceType must be called first, because String.replace rejects a null
        // host and switching on a null type throws. Port and id default to 0. With port 8000,
        // CHANNEL and id 5, the part after the host reads :8000/channels/play?id=5.
        return URL_TEMPLATE.replace("%host%", mHost)
                .replace("%port%", Integer.toString(mPort))
                .replace("%resourceType%", resourceTypeToString(mResourceType))
                .replace("%resourceId%", Integer.toString(mResourceId));
    }

    public Uri toUri() {
        return Uri.parse(toString());
    }
}
