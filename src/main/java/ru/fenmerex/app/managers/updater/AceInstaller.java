/*
 * Asks the user, in a non-cancelable dialog, whether to install the streaming engine, and on
 * confirmation hands the fixed latest-release URL to the inherited download-and-install flow.
 */
package ru.fenmerex.app.managers.updater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ru.fenmerex.app.R;

public class AceInstaller extends ApkWebInstaller {
    public static final String ACESTREAM_ENGINE_LATEST = "https://dl.acestream.org/products/acestream-engine/android/latest";

    public AceInstaller(Context context) {
        super(context);
    }

    public void askInstall() {
        new AlertDialog.Builder(getContext())
                .setCancelable(false)
                .setTitle(R.string.installer_ask_title_ace)
                .setMessage(R.string.installer_ask_download_ace_engine)
                .setCancelable(false)
                .setPositiveButton(R.string.action_install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Starts the storage check and background download in the parent class
                        // before this dialog closes; the download then shows its own progress
                        // dialog.
                        downloadAndInstall(ACESTREAM_ENGINE_LATEST);

                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Declining only closes the dialog; nothing is downloaded and the caller
                        // is not notified.
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }
}
