/*
 * Shows one page of a channel's telecast schedule for a given day in a list. newInstance stores
 * the EPG id and page time in the arguments, onCreate reads them into fields, and
 * onActivityCreated starts loader 0 unless the id is -1. The loader calls Api.getChannelEpg off
 * the main thread and wraps either the list or the ApiException in an ApiResult. onLoadFinished
 * then fills the adapter or shows the error, and a retry restarts the loader. Clicking a row posts
 * a TelecastSelectedEvent on the default EventBus.
 */
package ru.fenmerex.app.fragments;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import org.joda.time.DateTime;

import ru.fenmerex.app.adapters.TelecastsAdapter;
import ru.fenmerex.app.models.Telecast;
import ru.fenmerex.app.models.TelecastsList;
import ru.fenmerex.app.network.Api;
import ru.fenmerex.app.network.ApiException;
import ru.fenmerex.app.network.ApiResult;
import ru.fenmerex.app.utils.SimpleLoader;

public class TelecastsPageFragment extends RetryListFragment implements LoaderManager.LoaderCallbacks<ApiResult<TelecastsList>> {
    private static final String TAG = "TelecastsListFragment";

    public static final String ARG_EPG_ID = "epgId";
    public static final String ARG_TIMESTAMP = "timestamp";

    private TelecastsAdapter mAdapter;

    private int mEpgId;
    private DateTime mPageDateTime;

    /**
     * Event carrying the telecast whose row was clicked; subscribers on the default EventBus
     * receive it.
     */
    public class TelecastSelectedEvent {
        private final Telecast mTelecast;

        public TelecastSelectedEvent(Telecast telecast) {
            mTelecast = telecast;
        }

        public Telecast getTelecast() {
            return mTelecast;
        }
    }

    public static TelecastsPageFragment newInstance(int epgId, DateTime pageDateTime) {
        TelecastsPageFragment fragment = new TelecastsPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_EPG_ID, epgId);
        // The time is stored as epoch milliseconds, and onCreate rebuilds the DateTime from it.
        args.putLong(ARG_TIMESTAMP, pageDateTime.getMillis());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Create new adapter
        mAdapter = new TelecastsAdapter(getActivity());
        setListAdapter(mAdapter);

        // Show loading progress
        setListShown(false);

        // An id of -1 means no channel, so nothing is loaded and a fixed message is shown in the
        // empty view instead.
        if (mEpgId != -1) {
            getLoaderManager().initLoader(0, getArguments(), this);
        } else {
            setEmptyText("Не выбран канал");
            setListShown(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The fragment relies on arguments set by newInstance; onCreate runs before
        // onActivityCreated, so mEpgId is ready when it is checked there.
        mEpgId = args.getInt(ARG_EPG_ID);
        mPageDateTime = new DateTime(args.getLong(ARG_TIMESTAMP));
    }

    @Override
    public Loader<ApiResult<TelecastsList>> onCreateLoader(int id, Bundle args) {
        // The loader reads mEpgId and mPageDateTime rather than the args bundle. Exceptions are
        // caught into the result, so both outcomes reach onLoadFinished on the main thread.
        return new SimpleLoader<ApiResult<TelecastsList>>(getActivity()) {
            @Override
            public ApiResult<TelecastsList> loadInBackground() {
                ApiResult<TelecastsList> telecastsListApiResult;

                try {
                    telecastsListApiResult = new ApiResult<>(Api.getChannelEpg(mEpgId, mPageDateTime));
                } catch (ApiException e) {
                    telecastsListApiResult = new ApiResult<>(e);
                }

                return telecastsListApiResult;
            }
        };
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row position indexes the adapter's data directly.
        EventBus.getDefault().post(new TelecastSelectedEvent(mAdapter.getItem(position)));
    }

    @Override
    public void onLoadFinished(Loader<ApiResult<TelecastsList>> loader, ApiResult<TelecastsList> data) {
        if (data.isSuccess()) {
            TelecastsList telecastsList = data.getData();

            // Setting data
            mAdapter.setData(telecastsList);

            // Selects the row before the current telecast so the previous one stays in view above
            // it; for example, a current position of 5 selects row 4.
            if (telecastsList != null)
                // Scroll to current telecast
                getListView().setSelection(telecastsList.getCurrentTelecastPosition() - 1);
        } else {
            ApiException e = data.getException();

            // Setting empty view with error message
            setEmptyText(e.getLocalizedMessage(getActivity()));

            // An error with code NOEPG shows only its message; every other error also offers a
            // retry button.
            if (!ApiException.NOEPG.equals(e.getCode())) {
                // Setting retry button
                showRetryButton();
            }

            // Clearing the data lets the empty view with the error text show.
            mAdapter.setData(null);
        }

        // Animates the list only while the fragment is resumed, and switches without animation
        // otherwise.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<ApiResult<TelecastsList>> loader) {
        // Drops the adapter's data so it keeps nothing from the result the loader is releasing.
        mAdapter.setData(null);
    }

    @Override
    public void onRetryClick(View v) {
        // Unlike initLoader, restartLoader discards any previous result and loads again.
        getLoaderManager().restartLoader(0, getArguments(), this);
    }
}
