/*
 * Carries either a server error code or a wrapped IOException and turns it into a message from
 * string resources. BaseApi raises it in three ways: with the server's error string, with
 * PARSE_ERROR for runtime failures while reading the reply, or with the IOException itself.
 */
package ru.fenmerex.app.network;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.crashlytics.android.Crashlytics;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import ru.fenmerex.app.R;
import ru.fenmerex.app.utils.Utils;

public class ApiException extends Exception {
    public static final String INCORRECT = "incorrect";
    public static final String NOEPG = "noepg";
    public static final String IO_EXCEPTION = "io_exception";
    public static final String PARSE_ERROR = "parse_error";

    private final String mCode;
    private final Throwable mOriginalThrowable;

    public ApiException(String code) {
        mCode = code;
        mOriginalThrowable = null;
    }

    /**
     * Sets the code to IO_EXCEPTION and keeps the cause, which later picks the message.
     */
    public ApiException(IOException originalException) {
        mCode = IO_EXCEPTION;
        mOriginalThrowable = originalException;
    }

    public String getCode() {
        return mCode;
    }

    /**
     * Without a Context only the raw code is available, for example "noepg".
     */
    @Deprecated
    @Override
    public String getLocalizedMessage() {
        return mCode;
    }

    @NonNull
    public String getLocalizedMessage(@NonNull final Context context) {
        final Resources resources = context.getResources();
        String message;
        if (mOriginalThrowable != null) {
            // Being offline takes priority over the exception's subtype, so any IO failure without
            // a connection reports no connection.
            if (mOriginalThrowable instanceof IOException && !Utils.isInternetConnectionExists(context)) {
                message = resources.getString(R.string.error_io_no_connection);
            } else if (mOriginalThrowable instanceof SocketTimeoutException) {
                message = resources.getString(R.string.error_io_timeout);
            } else if (mOriginalThrowable instanceof SocketException) {
                message = resources.getString(R.string.error_io_socket);
            } else if (mOriginalThrowable instanceof UnknownHostException) {
                message = resources.getString(R.string.error_io_unknown_host);
            } else if (mOriginalThrowable instanceof FileNotFoundException) {
                message = resources.getString(R.string.error_io_not_found);
            } else {
                // IO failures not listed above are sent to Crashlytics and shown with their own
                // message on a second line.
                Crashlytics.logException(mOriginalThrowable);
                message = resources.getString(R.string.error_io_other) + "\n" + mOriginalThrowable.getLocalizedMessage();
            }
        } else {
            // Server codes map to resources by name: code "noepg" looks up "error.api.noepg". An
            // id of 0 means no such string exists, and the raw code is shown instead.
            int resId = resources.getIdentifier("error.api." + mCode, "string", context.getPackageName());
            message = resId != 0 ? resources.getString(resId) : mCode;
        }
        return message;
    }
}
