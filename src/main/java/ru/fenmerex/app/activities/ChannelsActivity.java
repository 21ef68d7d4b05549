/*
 * Lists channels by category, with search and favourites. A loader fetches user info, categories
 * and channels together. onLoadFinished adds the favourites, HD and history entries, fills the
 * spinner and hands the channels to ChannelsAdapter, whose category id and filter pick the rows
 * shown. Storage carries state between visits: the last category, a scroll position per category,
 * and the play method, which picks the source type the loader asks for. Favourite changes go to
 * the API first and touch the local Channel objects only on success, followed by refreshChannels.
 */
package ru.fenmerex.app.activities;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.fenmerex.app.R;
import ru.fenmerex.app.adapters.ChannelsAdapter;
import ru.fenmerex.app.managers.storage.FavouritesSort;
import ru.fenmerex.app.managers.storage.PlayMethod;
import ru.fenmerex.app.managers.storage.StartupCategory;
import ru.fenmerex.app.managers.storage.Storage;
import ru.fenmerex.app.managers.updater.SelfUpdater;
import ru.fenmerex.app.models.Category;
import ru.fenmerex.app.models.Channel;
import ru.fenmerex.app.network.Api;
import ru.fenmerex.app.network.ApiAsyncTask;
import ru.fenmerex.app.network.ApiException;
import ru.fenmerex.app.network.ApiResult;
import ru.fenmerex.app.network.api_helpers.SourceType;
import ru.fenmerex.app.utils.GlobalMenuHandler;
import ru.fenmerex.app.utils.SimpleLoader;

/**
 * The channel list: categories, name search and favourites. A channel opens its programme guide.
 */
public class ChannelsActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<ApiResult<Pair<List<Category>, List<Channel>>>>, ChannelsAdapter.Callbacks
{
    private ChannelsAdapter mAdapter;
    private ArrayAdapter<Category> mCategoriesAdapter;
    private Spinner mCategories;
    private ListView mList;
    private TextView mMessage;
    private View mRetryButton;
    /**
     * Source type the current loader was created with; onRestart compares it with the setting to
     * decide whether channels must be fetched again.
     */
    private SourceType mSourceType;
    /**
     * Last search text, null until the search view reports one; refreshChannels treats null and
     * empty alike.
     */
    private String mQuery;

    /**
     * Channels are asked with the source type the play method will ask for.
     */
    private static SourceType getSourceType()
    {
        // SERVER_TS_PROXY maps to HTTP, and every other play method maps to TORRENT.
        return Storage.getPlayMethod() == PlayMethod.SERVER_TS_PROXY ? SourceType.HTTP : SourceType.TORRENT;
    }

    /**
     * Order matters here: the scroll position is read from the list while it still shows the old
     * category, then the new id is stored for the next start and passed to the adapter.
     */
    private void selectCategory(int categoryId)
    {
        // The category being left keeps its scroll position
        if (mAdapter.getCategoryId() != categoryId)
            Storage.setChannelsListScrollPos(mAdapter.getCategoryId(), mList.getFirstVisiblePosition());

        Storage.setCategoryId(categoryId);
        mAdapter.setCategoryId(categoryId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channels);

        mCategories = (Spinner)findViewById(R.id.channels_categories);
        mList = (ListView)findViewById(R.id.channels_list);
        mMessage = (TextView)findViewById(R.id.channels_message);
        mRetryButton = findViewById(R.id.channels_retry);

        mAdapter = new ChannelsAdapter(this, ImageLoader.getInstance(), this);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Channel channel = mAdapter.getItem(position);
                // The tapped channel stays highlighted, and its id, EPG id and name go to the
                // programme guide as extras.
                mAdapter.setHighlightedChannel(channel.getId());

                Intent intent = new Intent(ChannelsActivity.this, TelecastsActivity.class);
                intent.putExtra(TelecastsActivity.EXTRA_CHANNEL_ID, channel.getId());
                intent.putExtra(TelecastsActivity.EXTRA_CHANNEL_EPG_ID, channel.getEpgId());
                intent.putExtra(TelecastsActivity.EXTRA_CHANNEL_NAME, channel.getName());
                startActivity(intent);
            }
        });
        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Reordering works only in favourites sorted by position and not on the first row,
                // which has nothing above it; returning false leaves other long presses unhandled.
                if (mAdapter.getCategoryId() != Category.FAVOURITES || Storage.getFavouritesSort() != FavouritesSort.BY_POSITION || position == 0)
                    return false;

                moveFavouriteUp(mAdapter.getItem(position), mAdapter.getItem(position - 1));
                return true;
            }
        });

        mCategoriesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        mCategoriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCategories.setAdapter(mCategoriesAdapter);
        mCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                int categoryId = mCategoriesAdapter.getItem(position).getId();
                // Skips the event when the adapter already shows this category, as after
                // onLoadFinished has selected it.
                if (categoryId != mAdapter.getCategoryId())
                    selectCategory(categoryId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        getLoaderManager().initLoader(0, null, this);

        // The update check runs on a fresh start only, not when the activity is recreated with
        // saved state.
        if (savedInstanceState == null)
            new SelfUpdater(this).showUpdateAlertIfUpdateAvailable();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Favourites and history may have changed on another screen, the play method in the settings;
        // a reload filters the category again itself
        if (getSourceType() != mSourceType)
            getLoaderManager().restartLoader(0, null, this);
        else
            mAdapter.setCategoryId(mAdapter.getCategoryId());
    }

    @Override
    protected void onPause()
    {
        // Saved on every pause so the position survives leaving the screen;
        // onChannelsAdapterCategoryChanged reads it back.
        Storage.setChannelsListScrollPos(mAdapter.getCategoryId(), mList.getFirstVisiblePosition());
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.channels, menu);
        getMenuInflater().inflate(R.menu.global, menu);

        SearchView searchView = (SearchView)menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                return onQueryTextChange(query);
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // An empty text shows the active category again
                mQuery = newText;
                // Filtering goes through the adapter's Filter, which does its work asynchronously
                // and then updates the rows.
                mAdapter.getFilter().filter(newText);
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return GlobalMenuHandler.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
    }

    public void onRetryButtonClicked(View view)
    {
        // restartLoader drops the old loader and calls onCreateLoader again, so a retry also picks
        // up the current source type.
        mRetryButton.setVisibility(View.GONE);
        mMessage.setVisibility(View.GONE);
        getLoaderManager().restartLoader(0, null, this);
    }

    //region Loader

    @Override
    public Loader<ApiResult<Pair<List<Category>, List<Channel>>>> onCreateLoader(int id, Bundle args)
    {
        // The final copy fixes the source type for this load even if the setting changes while it
        // runs.
        final SourceType sourceType = mSourceType = getSourceType();

        return new SimpleLoader<ApiResult<Pair<List<Category>, List<Channel>>>>(this)
        {
            @Override
            public ApiResult<Pair<List<Category>, List<Channel>>> loadInBackground()
            {
                try
                {
                    // The user's access decides which channels can be watched
                    Storage.setUserInfo(Api.getUserInfo());
                    // Any ApiException from the three calls ends the load as one error result;
                    // user info stored before a later failure stays stored.
                    return new ApiResult<>(Pair.create(Api.getCategories(), Api.getChannels(sourceType)));
                }
                catch (ApiException e)
                {
                    return new ApiResult<>(e);
                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<ApiResult<Pair<List<Category>, List<Channel>>>> loader, ApiResult<Pair<List<Category>, List<Channel>>> result)
    {
        if (!result.isSuccess())
        {
            // On error the spinner and list keep whatever they showed before, with the message and
            // retry button shown over them.
            mMessage.setText(result.getException().getLocalizedMessage(this));
            mMessage.setVisibility(View.VISIBLE);
            mRetryButton.setVisibility(View.VISIBLE);
            return;
        }
        mMessage.setVisibility(View.GONE);

        List<Category> categories = new ArrayList<>();
        categories.add(new Category(Category.FAVOURITES, this));
        categories.add(new Category(Category.HD, this));
        categories.add(new Category(Category.HISTORY, this));
        // The three built-in entries are built locally and merged with the API's categories before
        // sorting.
        categories.addAll(result.getData().first);
        Collections.sort(categories);

        // The startup setting FAV overrides the stored category. The loop keeps the last match;
        // with no match, selected stays 0, the first sorted entry, as for a stored id the API no
        // longer returns.
        int categoryId = Storage.getStartupCategory() == StartupCategory.FAV ? Category.FAVOURITES : Storage.getCategoryId();
        int selected = 0;
        for (int i = 0; i < categories.size(); i++)
            if (categories.get(i).getId() == categoryId)
                selected = i;

        mCategoriesAdapter.clear();
        mCategoriesAdapter.addAll(categories);
        // Channels go to the adapter before the category is chosen, so the first category filter
        // runs on the new list.
        mAdapter.setData(result.getData().second);
        mCategories.setSelection(selected);
        // Calling selectCategory directly switches the adapter whether or not the spinner reports
        // a selection change; if it does report one, its listener finds the id already set.
        selectCategory(categories.get(selected).getId());
    }

    @Override
    public void onLoaderReset(Loader<ApiResult<Pair<List<Category>, List<Channel>>>> loader)
    {
        // Drops the adapter's channels so it no longer holds the reset loader's data.
        mAdapter.setData(null);
    }

    //endregion

    //region ChannelsAdapter.Callbacks

    @Override
    public void onChannelsAdapterCategoryChanged(int categoryId)
    {
        // Restores the first visible row saved for the category that just came into view.
        mList.setSelection(Storage.getChannelsListScrollPos(categoryId));
    }

    @Override
    public void onChannelsAdapterFavouriteClick(final Channel channel)
    {
        new ApiAsyncTask<Integer>()
        {
            @Override
            protected Integer callApiInBackground() throws ApiException
            {
                // isFavourite is read when the task runs. Adding returns the position the API
                // assigns, removal yields 0, and onApiSuccess hands either number to setFavourite.
                if (!channel.isFavourite())
                    return Api.favouriteChannelAdd(channel.getId());

                Api.favouriteChannelDelete(channel.getId());
                return 0;
            }

            @Override
            protected void onApiSuccess(Integer position)
            {
                channel.setFavourite(position);
                // The Channel taken from the adapter is changed in place before refreshing.
                refreshChannels();
            }

            @Override
            protected void onApiError(ApiException exception)
            {
                showApiError(exception);
            }
        }.execute();
    }

    //endregion

    /**
     * Swaps the favourite positions of a channel and the one above it.
     */
    private void moveFavouriteUp(final Channel channel, final Channel above)
    {
        // Positions are read at the press. For example, a channel at 5 below one at 4 asks the API
        // for 4; on success it takes 4 and the channel above takes 5.
        final int position = channel.getFavouritePos();
        final int abovePosition = above.getFavouritePos();

        new ApiAsyncTask<Void>()
        {
            @Override
            protected Void callApiInBackground() throws ApiException
            {
                // Only the moved channel is sent; the other channel's new position is set locally
                // on success.
                Api.favouriteChannelSetPosition(channel.getId(), abovePosition);
                return null;
            }

            @Override
            protected void onApiSuccess(Void result)
            {
                channel.setFavourite(abovePosition);
                above.setFavourite(position);
                refreshChannels();
            }

            @Override
            protected void onApiError(ApiException exception)
            {
                showApiError(exception);
            }
        }.execute();
    }

    private void showApiError(ApiException exception)
    {
        Toast.makeText(this, exception.getLocalizedMessage(this), Toast.LENGTH_LONG).show();
    }

    /**
     * Favourites are filtered again, since a star changes who belongs there; elsewhere, and in a
     * search, the rows are redrawn.
     */
    private void refreshChannels()
    {
        // Re-setting the unchanged id is how the category filter is rerun, as onRestart also does.
        if (mAdapter.getCategoryId() == Category.FAVOURITES && TextUtils.isEmpty(mQuery))
            mAdapter.setCategoryId(Category.FAVOURITES);
        else
            mAdapter.notifyDataSetChanged();
    }
}
