/*
 * Opens a plain GET connection with a 10 second connect timeout and a 15 second read timeout, and
 * returns the body stream for the caller to close. For error statuses getInputStream throws; a
 * 404, for example, raises FileNotFoundException, which ApiException maps to its not-found
 * message.
 */
package ru.fenmerex.app.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

class HttpRetriever {
    private static final int CONNECT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(10);
    private static final int READ_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(15);

    public static InputStream retrieveStream(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.connect();
        return connection.getInputStream();
    }
}
