/*
 * Downloads an APK over HTTP into the app's external files directory and opens the system package
 * installer on it, with dialogs for progress and errors. downloadAndInstall checks storage, then
 * runs DownloaderTask, whose worker step streams the file and whose UI-thread callbacks update or
 * dismiss the progress dialog. Success calls onApplicationDownloaded and failure calls
 * onDownloadFailed; subclasses choose the URL and may override these protected hooks, as the
 * self-updater does.
 */
package ru.fenmerex.app.managers.updater;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import ru.fenmerex.app.R;

@SuppressWarnings("WeakerAccess")
class ApkWebInstaller {
    private static final String TAG = "ApkWebInstaller";
    private static final int EOF = -1;
    private final Context mContext;

    public ApkWebInstaller(Context context) {
        mContext = context;
    }

    public void downloadAndInstall(String url) {
        // Without mounted external storage the directory from getExternalFilesDir may be
        // unavailable, so the download is refused up front and only the error dialog appears.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            onExternalStorageNotReady();
        } else {
            new DownloaderTask().execute(url);
        }
    }

    protected Context getContext() {
        return mContext;
    }

    protected void onApplicationDownloaded(String path) {
        Log.d(TAG, "begin installation");

        File toInstall = new File(path);
        // Before Android 7 a plain file URI is passed to the installer; from Android 7 exposing
        // file URIs to another app throws, so a FileProvider content URI with the package name as
        // authority replaces it.
        Uri uri = Uri.fromFile(toInstall);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName(), toInstall);
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer start from a non-Activity context, and the read grant lets
        // it open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
        }
    }

    protected void onDownloadFailed() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.error)
                .setMessage(R.string.error_download_failed)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    protected void onExternalStorageNotReady() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.error)
                .setMessage(R.string.error_external_storage_not_ready)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /**
     * onPreExecute, onProgressUpdate, onPostExecute and onCancelled run on the UI thread and
     * doInBackground on a worker thread; the result is the saved file's path, or null on error or
     * cancellation.
     */
    private class DownloaderTask extends AsyncTask<String, Integer, String> {
        private final ProgressDialog mProgressDialog;

        DownloaderTask() {
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setTitle(R.string.installer_downloading);
            mProgressDialog.setMessage(getString(R.string.installer_downloading_apk_file));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            // Starts with no percentage; onProgressUpdate only rewrites the message text, so a
            // server that sends no length leaves the plain downloading message shown.
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.action_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel(true) also interrupts the worker; the loop notices
                            // cancellation after its next chunk and returns null, and AsyncTask
                            // then calls onCancelled instead of onPostExecute.
                            DownloaderTask.this.cancel(true);
                            dialog.dismiss();
                        }
                    });
        }

        private String getString(int id) {
            return getContext().getResources().getString(id);
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection connection;
            InputStream input = null;
            int contentLength;

            // Every download overwrites the same fixed file name, so only the latest APK is kept.
            final File output = new File(mContext.getExternalFilesDir(null), "application.apk");

            try {
                connection = (HttpURLConnection) new URL(params[0]).openConnection();
                input = connection.getInputStream();
                // getContentLength returns -1 when the length is unknown, which turns off
                // percentage reporting below.
                contentLength = connection.getContentLength();

                long total = 0;
                int count;
                int progress;
                int lastProgress = -1;

                byte[] data = new byte[4096];


                FileOutputStream outputStream = FileUtils.openOutputStream(output);
                try {
                    while (EOF != (count = input.read(data))) {
                        outputStream.write(data, 0, count);
                        total += count;
                        if (isCancelled()) {
                            return null;
                        }

                        if (contentLength > 0) {
                            // total is a long, so total * 100 cannot overflow int on large files;
                            // for example 50,000 of 2,000,000 bytes gives 5,000,000 / 2,000,000 =
                            // 2 percent after integer division.
                            progress = (int) (total * 100 / contentLength);
                            // Publishing only when the whole percent rises caps updates at about
                            // 101, instead of one per 4 KB chunk.
                            if (progress > lastProgress) {
                                lastProgress = progress;
                                publishProgress(progress);
                            }
                        }
                    }
                    // a failed close means the file may be incomplete
                    outputStream.close();

                } finally {
                    // After a successful close this second close does nothing; it matters only
                    // when the loop throws or returns early on cancellation.
                    IOUtils.closeQuietly(outputStream);
                }

            } catch (IOException e) {
                Log.e(TAG, "Download error", e);
                return null;
            } finally {
                try {
                    IOUtils.closeQuietly(input);
                } catch (Exception ignored) {
                }
            }

            return output.getAbsolutePath();
        }

        @Override
        protected void onCancelled() {
            mProgressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed first in both branches so the progress dialog does not stay over the
            // installer or the error dialog.
            mProgressDialog.dismiss();
            if (result != null) {
                onApplicationDownloaded(result);
            } else {
                onDownloadFailed();
            }
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            int progress = values[0];
            String message = String.format(
                    getString(R.string.installer_downloading_apk_file_with_progress), progress);
            mProgressDialog.setMessage(message);
        }
    }
}
