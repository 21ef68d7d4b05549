/*
 * Finds the installed engine service that answers the service action and starts it by explicit
 * component. Callers get either the started component or an exception when nothing handles the
 * action.
 */
package ru.fenmerex.app.managers.streamer.noxbitengine;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.annotation.Nullable;

public class NoxbitEngineStarter {
    public static final String NOXBIT_SERVICE_ACTION = "com.noxbit.noxbitengine.NoxBitService";
    private final Context mContext;

    public NoxbitEngineStarter(Context context) {
        mContext = context;
    }

    @Nullable
    private ComponentName resolveComponent() {
        Intent intent = new Intent();
        intent.setAction(NOXBIT_SERVICE_ACTION);
        // Flag 0 asks the package manager for its single best match; null here means no installed
        // app declares a service for this action.
        ResolveInfo info = mContext.getPackageManager().resolveService(intent, 0);
        if(info != null){
            return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        return null;
    }

    @Nullable
    public ComponentName start() throws Exception {
        final ComponentName component = resolveComponent();

        if (component == null) {
            throw new Exception("Required Noxbit service component is not found");
        }

        // The intent names the resolved component explicitly because startService rejects implicit
        // service intents on newer Android versions.
        final Intent intent = new Intent();
        intent.setComponent(component);
        intent.setAction(NOXBIT_SERVICE_ACTION);

        return mContext.startService(intent);
    }
}
