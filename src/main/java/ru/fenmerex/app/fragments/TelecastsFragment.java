/*
 * Shows one channel's programme guide as a ViewPager of day pages, built by TelecastDaysAdapter
 * from the epg id that newInstance stores in the arguments. onCreateView reads that id back and
 * passes the adapter a fragment manager chosen by API level. It then opens the pager at the
 * adapter's INIT_ITEM index. The options menu adds a watch item that posts StartPlaybackEvent on
 * the default EventBus instead of starting playback here.
 */
package ru.fenmerex.app.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import ru.fenmerex.app.R;
import ru.fenmerex.app.adapters.TelecastDaysAdapter;

/**
 * The programme guide of one channel: a page a day, opened on today.
 */
public class TelecastsFragment extends Fragment {
    private static final String ARG_EPG_ID = "epgId";

    /**
     * The id travels in the arguments bundle because the framework recreates fragments through the
     * no-argument constructor and restores only the arguments.
     */
    public static TelecastsFragment newInstance(int epgId) {
        TelecastsFragment fragment = new TelecastsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_EPG_ID, epgId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_telecasts, container, false);

        ViewPager pager = (ViewPager) view.findViewById(R.id.telecasts_pager);
        // Native child fragment managers exist only from API 17, as in PlaybackStarterFragment
        FragmentManager fm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                ? getChildFragmentManager() : getFragmentManager();
        // The id is read with getInt, so a fragment not made through newInstance would crash on
        // null arguments.
        pager.setAdapter(new TelecastDaysAdapter(fm, getArguments().getInt(ARG_EPG_ID), getActivity()));
        // The start page index is the adapter's constant, so the adapter alone decides which page
        // counts as today.
        pager.setCurrentItem(TelecastDaysAdapter.INIT_ITEM);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu resource supplies the action_watch item handled below.
        inflater.inflate(R.menu.telecasts, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_watch) {
            // Plays the channel itself, so a channel with no guide can still be watched
            EventBus.getDefault().post(new PlaybackStarterFragment.StartPlaybackEvent());
            // Returning true consumes the click; other items fall through to the default handling.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
