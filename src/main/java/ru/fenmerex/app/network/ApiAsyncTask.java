/*
 * Runs callApiInBackground off the main thread and hands the outcome to onApiSuccess or onApiError
 * in onPostExecute. The caught exception is kept in a field between those two steps.
 */
package ru.fenmerex.app.network;

import android.os.AsyncTask;

public abstract class ApiAsyncTask<T> extends AsyncTask<Void, Void, T> {

    private ApiException mException;

    @Override
    protected final T doInBackground(Void... params) {
        try {
            return callApiInBackground();
        } catch (ApiException e) {
            mException = e;
            // A null result still counts as success, because onPostExecute checks only the stored
            // exception. Other exception types are not caught here.
            return null;
        }
    }

    protected abstract T callApiInBackground() throws ApiException;

    @Override
    protected void onPostExecute(T result) {
        if (mException == null) {
            onApiSuccess(result);
        } else {
            onApiError(mException);
        }
    }

    protected void onApiSuccess(T result) {
    }

    protected void onApiError(ApiException exception) {
    }

}
