/*
 * Resolves a playable source for one channel or record in the background, picking the API call
 * from the play method stored for that resource type. The constructor reads that setting once, so
 * changing it later does not affect a task that already exists. callApiInBackground then switches
 * on the play method and resource type and wraps each API result in a SourceUrl, and any
 * combination it does not handle ends in an unchecked exception.
 */
package ru.fenmerex.app.network.api_helpers;

import ru.fenmerex.app.managers.storage.PlayMethod;
import ru.fenmerex.app.managers.storage.Storage;
import ru.fenmerex.app.managers.streamer.ResourceType;
import ru.fenmerex.app.network.Api;
import ru.fenmerex.app.network.ApiAsyncTask;
import ru.fenmerex.app.network.ApiException;

public abstract class GetSourceApiAsyncTask extends ApiAsyncTask<SourceUrl> {
    private final int mResourceId;
    private final ResourceType mResourceType;

    private final PlayMethod mPlayMethod;

    public GetSourceApiAsyncTask(int resourceId, ResourceType resourceType) {
        mResourceId = resourceId;
        mResourceType = resourceType;

        // Captured once at construction; callApiInBackground switches on this value rather than
        // reading Storage again.
        mPlayMethod = Storage.getPlayMethod(resourceType);
    }

    @Override
    protected SourceUrl callApiInBackground() throws ApiException {
        // ACE_ENGINE and LOCAL_TS_PROXY share the same calls, and only channels also pass the
        // stored low-quality flag. Any pair that does not return breaks out of the outer switch
        // and reaches the final exception.
        switch (mPlayMethod) {
            case ACE_ENGINE:
            case LOCAL_TS_PROXY:
                switch (mResourceType) {
                    case CHANNEL:
                        return new SourceUrl(Api.getTranslationAceSource(mResourceId, Storage.isAceLowQuality()));
                    case RECORD:
                        return new SourceUrl(Api.getRecordAceSource(mResourceId));
                }
                break;
            case NOXBIT_ENGINE:
                switch (mResourceType) {
                    case CHANNEL:
                        return new SourceUrl(Api.getTranslationNoxbitSource(mResourceId));
                    case RECORD:
                        // Records under NOXBIT_ENGINE throw an unchecked RuntimeException rather
                        // than ApiException, so a handler that catches only ApiException will not
                        // receive it.
                        throw new RuntimeException("Archive playback is unsupported by Noxbit");
                }
                break;
            case SERVER_TS_PROXY:
                switch (mResourceType) {
                    case CHANNEL:
                        // Channels pass both the stored zone and the HLS flag, while the record
                        // call below takes only the zone.
                        return new SourceUrl(Api.getTranslationHttpSource(mResourceId, Storage.getTsZone(), Storage.isTsUseHls()));
                    case RECORD:
                        return new SourceUrl(Api.getRecordHttpSource(mResourceId, Storage.getTsZone()));
                }
                break;
        }

        throw new RuntimeException("Unsupported source type or resource type");
    }
}
