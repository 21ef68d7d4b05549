package ru.fenmerex.app.utils;

import android.content.AsyncTaskLoader;
import android.content.Context;

/**
 * Loads once in the background and keeps the result, so a restarted screen gets it again without a
 * new load. Subclasses implement loadInBackground.
 */
public abstract class SimpleLoader<D> extends AsyncTaskLoader<D>
{
    private D mData;

    public SimpleLoader(Context context)
    {
        super(context);
    }

    @Override
    public void deliverResult(D data)
    {
        mData = data;

        if (isStarted())
            super.deliverResult(data);
    }

    @Override
    protected void onStartLoading()
    {
        if (mData != null)
            deliverResult(mData);

        if (takeContentChanged() || mData == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading()
    {
        cancelLoad();
    }

    @Override
    protected void onReset()
    {
        onStopLoading();
        mData = null;
    }
}
