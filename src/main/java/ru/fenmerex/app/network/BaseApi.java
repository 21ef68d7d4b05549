/*
 * Sends API calls as GET requests built from a URL template, parses the JSON reply with Gson and
 * turns each failure into ApiException. auth stores the new session in Storage and shares one lock
 * with getSession, so a reader waiting during login gets the new session rather than the old one.
 */
package ru.fenmerex.app.network;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;

import ru.fenmerex.app.managers.storage.Storage;
import ru.fenmerex.app.network.models.ApiResponse;
import ru.fenmerex.app.network.models.Session;

abstract class BaseApi {
    private static final String TAG = "BaseApi";

    /**
     * The system property can replace the default. %method% is swapped for the method name, so
     * auth goes to .../v3/auth.php.
     */
    private final static String URL_API_TEMPLATE = System.getProperty("fenmerex.api.url", "http://service.example/v3/%method%.php");
    private final static String METHOD_AUTH = "auth";

    private static final Lock sAuthLock = new ReentrantLock();

    /*
     * Public APi
     */

    public static String auth(String actualUsername, String password) throws ApiException {
        // The lock is held across the whole network call, so concurrent getSession calls block
        // until login ends or fails.
        sAuthLock.lock();

        try {
            Map<String, String> params = new HashMap<>();
            params.put("username", actualUsername);
            params.put("password", password);
            params.put("application", "android");
            params.put("guid", Storage.getUuid());

            Session session = remoteProcedureCall(Session.class, METHOD_AUTH, params);
            // Only the username "anonymous" marks the session anonymous, which
            // Channel.isUserCanWatch uses to deny REG channels.
            boolean anonymous = "anonymous".equals(actualUsername);
            Storage.setSession(session.session, anonymous);
            Crashlytics.setUserIdentifier(actualUsername);
            return session.session;
        } finally {
            sAuthLock.unlock();
        }
    }

    /*
     * Internal API
     */

    private static String buildUrl(String method, Map<String, String> params) {
        Uri baseUri = Uri.parse(URL_API_TEMPLATE.replace("%method%", method));

        Uri.Builder builder = baseUri.buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        // Added after the caller's parameters on every request, so the reply is always requested
        // as JSON.
        builder.appendQueryParameter("typeresult", "json");

        return builder.toString();
    }

    protected static String getSession() {
        sAuthLock.lock();
        try {
            return Storage.getSession();
        } finally {
            sAuthLock.unlock();
        }
    }

    /**
     * Blocking call: builds the URL, fetches and parses the reply into responseClass, and returns
     * it only when its success flag is true.
     */
    static
    @WorkerThread
    @NonNull
    <T extends ApiResponse> T remoteProcedureCall(
            Class<T> responseClass,
            String method,
            Map<String, String> params
    ) throws ApiException {
        String url = buildUrl(method, params);

        // only the method is logged, the query carries the session and credentials
        Log.d(TAG, "GET " + method);

        GsonBuilder builder = new GsonBuilder();
        // Boolean custom adapter setup.
        // It can handle booleans, 0/1 numbers and "0"/"1" strings
        JsonBooleanAdapter jsonBooleanAdapter = new JsonBooleanAdapter();
        // Registered for both boolean and Boolean, so primitive and boxed fields both accept the
        // 0/1 forms.
        builder.registerTypeAdapter(boolean.class, jsonBooleanAdapter);
        builder.registerTypeAdapter(Boolean.class, jsonBooleanAdapter);

        Gson gson = builder.create();
        InputStream stream = null;
        T result;

        try {
            Log.v(TAG, "Executing request");
            stream = HttpRetriever.retrieveStream(url);
            Log.v(TAG, "Parsing response");
            result = gson.fromJson(new InputStreamReader(stream), responseClass);

            // ApiException is a checked exception, so the RuntimeException catch below does not
            // swallow it, and the server code reaches the caller.
            if (!result.success) {
                Log.w(TAG, "api error '" + result.error + "'");
                throw new ApiException(result.error);
            }

            Log.v(TAG, "returned result");
        } catch (RuntimeException e) {
            // Gson syntax errors, the boolean adapter's ClassCastException and a null result from
            // an empty body all end up here and become PARSE_ERROR.
            Log.w(TAG, "runtime error '" + e.toString() + "', " + e.getLocalizedMessage());
            throw new ApiException(ApiException.PARSE_ERROR);
        } catch (IOException e) {
            Log.w(TAG, "io error '" + e.toString() + "', " + e.getLocalizedMessage());
            throw new ApiException(e);
        } finally {
            // closeQuietly also accepts the null stream left when the request failed before
            // returning one.
            IOUtils.closeQuietly(stream);
        }

        return result;
    }

}
