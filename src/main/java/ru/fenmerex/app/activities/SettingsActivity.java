/*
 * Shows the app's preferences from R.xml.preferences and fills the ts_zone list from the API. The
 * list preference is disabled until the zones arrive, then gets their names as entries and their
 * ids as stored values.
 */
package ru.fenmerex.app.activities;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import java.util.List;

import ru.fenmerex.app.R;
import ru.fenmerex.app.network.Api;
import ru.fenmerex.app.network.ApiAsyncTask;
import ru.fenmerex.app.network.ApiException;
import ru.fenmerex.app.network.models.Zone;

/**
 * The preferences that Storage reads. The TS proxy zones come from the API.
 */
public class SettingsActivity extends PreferenceActivity
{
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        final ListPreference zones = (ListPreference)findPreference("ts_zone");
        // Disabled first, so the empty list cannot be opened before the request answers.
        zones.setEnabled(false);

        new ApiAsyncTask<List<Zone>>()
        {
            @Override
            protected List<Zone> callApiInBackground() throws ApiException
            {
                return Api.getTsZones();
            }

            @Override
            protected void onApiSuccess(List<Zone> result)
            {
                CharSequence[] names = new CharSequence[result.size()];
                CharSequence[] ids = new CharSequence[result.size()];
                // names[i] and ids[i] come from the same zone, since ListPreference pairs entries
                // and values by index.
                for (int i = 0; i < result.size(); i++)
                {
                    names[i] = result.get(i).name;
                    ids[i] = result.get(i).id;
                }
                zones.setEntries(names);
                zones.setEntryValues(ids);
                zones.setEnabled(true);
            }

            @Override
            protected void onApiError(ApiException exception)
            {
                // On error only a toast appears, and the zone list stays disabled.
                Toast.makeText(SettingsActivity.this, exception.getLocalizedMessage(SettingsActivity.this), Toast.LENGTH_LONG).show();
            }
        }.execute();
    }
}
