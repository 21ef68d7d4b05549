/*
 * Offers to install the engine APK that matches the device type: television devices get the TV
 * build and all others the regular one. Confirming hands that URL to the inherited
 * download-and-install flow.
 */
package ru.fenmerex.app.managers.updater;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;

import ru.fenmerex.app.R;

public class NoxbitInstaller extends ApkWebInstaller {
    public static final String NOXBIT_ENGINE_LATEST = "https://download.noxbit.com/noxbit.apk";
    public static final String NOXBIT_ENGINE_TV_LATEST = "https://download.noxbit.com/noxbit-tv.apk";

    public NoxbitInstaller(Context context) {
        super(context);
    }

    public void askInstall() {
        final String  apkUrl;
        // The choice is made once, when the dialog is built, from the current UI mode type; any
        // mode other than television, such as normal, car or watch, falls back to the regular
        // build.
        int type = ((UiModeManager)getContext().getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType();
        if(type == Configuration.UI_MODE_TYPE_TELEVISION){
            apkUrl = NOXBIT_ENGINE_TV_LATEST;
        }
        else{
            apkUrl = NOXBIT_ENGINE_LATEST;
        }
        new AlertDialog.Builder(getContext())
                .setCancelable(false)
                .setTitle(R.string.installer_ask_title_noxbit)
                .setMessage(R.string.installer_ask_download_noxbit_engine)
                .setCancelable(false)
                .setPositiveButton(R.string.action_install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // apkUrl is final so the click listener can capture it; the download
                        // starts before the dialog is dismissed.
                        downloadAndInstall(apkUrl);

                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }
}
