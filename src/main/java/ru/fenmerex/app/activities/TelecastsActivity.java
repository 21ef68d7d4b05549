/*
 * Hosts a channel's programme guide and titles itself with the channel name from the intent. On
 * first creation it places a TelecastsFragment for the channel's EPG id in the content area and
 * adds a PlaybackStarterFragment for the channel id alongside it. The options menu is the shared
 * global menu.
 */
package ru.fenmerex.app.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import ru.fenmerex.app.R;
import ru.fenmerex.app.fragments.PlaybackStarterFragment;
import ru.fenmerex.app.fragments.TelecastsFragment;
import ru.fenmerex.app.utils.GlobalMenuHandler;

public class TelecastsActivity extends BaseActivity
{
    //region Константы

    public static final String EXTRA_CHANNEL_EPG_ID = "channelEpgId";
    public static final String EXTRA_CHANNEL_ID = "channelId";
    public static final String EXTRA_CHANNEL_NAME = "channelName";

    //endregion

    //region Переменные

    private static final String TAG = "TelecastsActivity";

    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.v(TAG, "onCreate");

        setTitle(getIntent().getStringExtra(EXTRA_CHANNEL_NAME));

        // This runs only on first creation. After recreation the FragmentManager restores both
        // fragments itself, and adding them again would duplicate them. Missing id extras default
        // to 0.
        if (savedInstanceState == null)
        {
            // Добавляем фрагмент телепрограммы
            TelecastsFragment fragment = TelecastsFragment.newInstance(getIntent().getIntExtra(EXTRA_CHANNEL_EPG_ID, 0));
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();

            // Добавляем фрагмент стартовщика воспроизведения
            PlaybackStarterFragment starterFragment = PlaybackStarterFragment.newInstance(getIntent().getIntExtra(EXTRA_CHANNEL_ID, 0));
            // This is committed after the replace, so the replace cannot remove this fragment from
            // the content container.
            getFragmentManager().beginTransaction().add(android.R.id.content, starterFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.global, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // GlobalMenuHandler gets the item first, and the base class handles it only when that call
        // returns false.
        return GlobalMenuHandler.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
    }
}
