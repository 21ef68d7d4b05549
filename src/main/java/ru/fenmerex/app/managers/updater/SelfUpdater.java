/*
 * Asks the server for the latest app version and, if an update applies, offers to download and
 * install it. showUpdateAlertIfUpdateAvailable starts CheckUpdatesTask, whose API result decides
 * between a mandatory and an optional prompt. Accepting either prompt runs the inherited download,
 * and once the installer is launched this process is ended.
 */
package ru.fenmerex.app.managers.updater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Process;

import ru.fenmerex.app.R;
import ru.fenmerex.app.network.Api;
import ru.fenmerex.app.network.ApiAsyncTask;
import ru.fenmerex.app.network.ApiException;
import ru.fenmerex.app.network.models.Version;
import ru.fenmerex.app.utils.Utils;

public class SelfUpdater extends ApkWebInstaller {
    private static final String TAG = "SelfUpdater";

    public SelfUpdater(Context context) {
        super(context);
    }

    private void onUpdateAvailable(final String url, String lastVersion, String[] changelog,
                                   boolean isMandatory) {
        // The message is the version line, followed, when the changelog has items, by a blank line
        // and one bullet per item; with two items it reads header, empty line, then two lines each
        // starting with a bullet.
        final StringBuilder message = new StringBuilder();

        if (!isMandatory) {
            message.append(getContext().getString(R.string.updater_new_update_are_ready, lastVersion));
        } else {
            message.append(getContext().getString(R.string.updater_new_mandatory_update_are_ready, lastVersion));
        }

        if (changelog != null && changelog.length > 0) {
            message.append("\n");
            for (String item : changelog) {
                message.append("\n\u2022 ").append(item);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setTitle(R.string.updater_title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.action_install, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                downloadAndInstall(url);

                dialogInterface.dismiss();
            }
        });
        // Only optional updates get a cancel button, so a mandatory prompt offers installation as
        // its one choice.
        if (!isMandatory) {
            builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        } else {
            // a mandatory update cannot be skipped: leaving the dialog ends the app
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    Process.killProcess(Process.myPid());
                }
            });
        }

        builder.show();
    }

    @Override
    protected void onApplicationDownloaded(String path) {
        super.onApplicationDownloaded(path);

        // Ends this process right after asking the system to open the installer, so the old
        // version is not left running during the update.
        Process.killProcess(Process.myPid());
    }

    public void showUpdateAlertIfUpdateAvailable() {
        new CheckUpdatesTask().execute();
    }

    private class CheckUpdatesTask extends ApiAsyncTask<Version> {
        @Override
        protected Version callApiInBackground() throws ApiException {
            return Api.checkApplicationVersion();
        }

        @Override
        protected void onApiSuccess(Version result) {
            // An unsupported current version forces the mandatory prompt regardless of what the
            // version comparison below would say.
            if (!result.isCurrentVersionSupported()) {
                onUpdateAvailable(result.getDownloadUrl(),
                        result.getLastVersion(), result.getChangelog(), true);
            } else {
                try {
                    // Compares the hard-coded version string with the server's latest; only a
                    // negative result shows the optional prompt, and if compareVersions throws
                    // IllegalArgumentException no prompt appears.
                    if (Utils.compareVersions("4.0.35", result.getLastVersion()) < 0) {
                        onUpdateAvailable(result.getDownloadUrl(),
                                result.getLastVersion(), result.getChangelog(), false);
                    }
                } catch (IllegalArgumentException e) {
                }
            }
        }
    }
}
