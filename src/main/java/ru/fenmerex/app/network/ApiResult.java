/*
 * Holds either a result or an ApiException. Success means only that no exception is set, so a
 * result built from null data still reports success and returns null data.
 */
package ru.fenmerex.app.network;

public class ApiResult<D> {

    private final D mData;
    private final ApiException mException;

    public ApiResult(D data) {
        mData = data;
        mException = null;
    }

    public ApiResult(ApiException exception) {
        mData = null;
        mException = exception;
    }

    public D getData() {
        return mData;
    }

    public ApiException getException() {
        return mException;
    }

    public boolean isSuccess() {
        return mException == null;
    }
}
