/*
 * Shows the version and the full changelog on one screen. onCreate sets the version text and
 * starts loader 0. The loader's loadInBackground fetches the changelog and packs either the data
 * or the ApiException into an ApiResult, so it never throws. onLoadFinished then writes either the
 * error's localized message or the formatted changelog into one TextView.
 */
package ru.fenmerex.app.activities;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Map;

import ru.fenmerex.app.R;
import ru.fenmerex.app.network.Api;
import ru.fenmerex.app.network.ApiException;
import ru.fenmerex.app.network.ApiResult;
import ru.fenmerex.app.network.models.Changelog;
import ru.fenmerex.app.utils.SimpleLoader;

/**
 * The application's name and version, and the full changelog in the order the API gives it.
 */
public class AboutActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<ApiResult<Changelog>>
{
    private TextView mChangelog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ((TextView)findViewById(R.id.about_version)).setText(getString(R.string.about_version, "4.0.35"));
        mChangelog = (TextView)findViewById(R.id.about_changelog);

        // With id 0 and no arguments, initLoader reuses a loader that survived a configuration
        // change and redelivers its result instead of fetching again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<ApiResult<Changelog>> onCreateLoader(int id, Bundle args)
    {
        return new SimpleLoader<ApiResult<Changelog>>(this)
        {
            @Override
            public ApiResult<Changelog> loadInBackground()
            {
                try
                {
                    return new ApiResult<>(Api.getFullChangelog());
                }
                catch (ApiException e)
                {
                    return new ApiResult<>(e);
                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<ApiResult<Changelog>> loader, ApiResult<Changelog> result)
    {
        if (!result.isSuccess())
        {
            mChangelog.setText(result.getException().getLocalizedMessage(this));
            return;
        }

        StringBuilder text = new StringBuilder();
        // Versions are joined by a blank line; each starts with its key, then one bulleted line
        // per item, so {"1.2": ["a", "b"]} becomes "1.2\n• a\n• b".
        for (Map.Entry<String, String[]> version : result.getData().getChangelog().entrySet())
        {
            if (text.length() > 0)
                text.append("\n\n");
            text.append(version.getKey());
            for (String item : version.getValue())
                text.append("\n\u2022 ").append(item);
        }
        mChangelog.setText(text);
    }

    @Override
    public void onLoaderReset(Loader<ApiResult<Changelog>> loader)
    {
    }
}
