/*
 * Holds a source string together with its type label. Plain URL strings and NoxbitSource replies
 * are always labelled "http", while an AceSource keeps whatever type the server returned with it.
 */
package ru.fenmerex.app.network.api_helpers;

import ru.fenmerex.app.network.models.AceSource;
import ru.fenmerex.app.network.models.NoxbitSource;

public class SourceUrl {
    private final String mSource;
    private final String mType;

    public SourceUrl(String externalUrl) {
        mSource = externalUrl;
        mType = "http";
    }

    public SourceUrl(AceSource aceSource) {
        mSource = aceSource.source;
        mType = aceSource.type;
    }


    public SourceUrl(NoxbitSource noxbitSource) {
        mSource = noxbitSource.url;
        mType = "http";
    }

    public String getSource() {
        return mSource;
    }

    public String getType() {
        return mType;
    }
}
