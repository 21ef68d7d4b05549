/*
 * Lists TV channels for one category at a time, or for a name search, with logos, favourite
 * toggles and an optional highlighted row. setData keeps a private copy of the full channel list,
 * and setCategoryId picks the category. Either call runs an AsyncTask that filters and sorts that
 * copy off the main thread, then hands the result to the base adapter's setData. The Filter works
 * on the same full copy, so a non-empty search spans every category, while an empty search falls
 * back to the active category. Completed category changes and favourite clicks are reported
 * through Callbacks.
 */
package ru.fenmerex.app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.fenmerex.app.R;
import ru.fenmerex.app.models.Category;
import ru.fenmerex.app.models.Channel;
import ru.fenmerex.app.utils.ChannelComparator;
import ru.fenmerex.app.utils.Utils;
import ru.fenmerex.app.views.FavButton;

public class ChannelsAdapter extends MyArrayAdapter<Channel> implements Filterable
{
    //region Интерфейс Callbacks

    public interface Callbacks
    {
        public void onChannelsAdapterCategoryChanged(int categoryId);
        public void onChannelsAdapterFavouriteClick(Channel channel);
    }

    //endregion

    //region Задачи

    private class FilterChannelsByActiveCategoryTask extends AsyncTask<Void, Void, List<Channel>>
    {
        @Override
        protected List<Channel> doInBackground(Void... params)
        {
            return getChannelsByActiveCategoryId();
        }

        @Override
        protected void onPostExecute(List<Channel> channels)
        {
            // This calls the base class directly because this class's own setData override would
            // overwrite mAllChannels with the filtered list and start yet another task.
            ChannelsAdapter.super.setData(channels);

            if (mCallbacks != null)
                mCallbacks.onChannelsAdapterCategoryChanged(mCategoryId);
        }
    }

    //endregion

    //region Переменные

    private static final String TAG = "ChannelsAdapter";
    /**
     * Unfiltered copy of the last list passed to setData; it is null until then, or after
     * setData(null). Every category view and every search is derived from it.
     */
    private List<Channel> mAllChannels;
    private int mCategoryId;
    private final Callbacks mCallbacks;
    private CategoriesFilter mFilter;
    private int mHighlightedChannelId = -1;
    private final DisplayImageOptions mDisplayImageOptions;
    private final ImageLoader mImageLoader;

    //endregion

    public ChannelsAdapter(Context context, ImageLoader imageLoader, Callbacks callbacks)
    {
        super(context, R.layout.item_channel);

        mImageLoader = imageLoader;
        // One set of options is shared by all rows: a stub while loading, a placeholder for an
        // empty URL, an error image on failure, and caching in memory and on disk.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        mCallbacks = callbacks;
        Log.d(TAG, hashCode() + " ChannelsAdapter created");
    }

    /**
     * Category ids: FAVOURITES, HD, HISTORY (recently played), any other value matches
     * Channel.getCategoryId. Returns null when no data has been set, otherwise a new list,
     * possibly empty.
     */
    private List<Channel> getChannelsByActiveCategoryId()
    {
        List<Channel> result;

        if (mAllChannels != null)
        {
            result = new ArrayList<>();

            // Every branch except HISTORY sorts with ChannelComparator. HISTORY keeps only
            // channels with a last play time and puts the most recent first. For example, channels
            // last played at 10:00, 12:00 and 11:00 come out as 12:00, 11:00, 10:00.
            switch (mCategoryId)
            {
                case Category.FAVOURITES:
                {
                    // В избранном оставляем только избранные каналы
                    for (Channel channel : mAllChannels)
                        if (channel.isFavourite())
                            result.add(channel);
                    Collections.sort(result, new ChannelComparator());
                    break;
                }

                case Category.HD:
                {
                    // HD оставляем только HD-каналы
                    for (Channel channel : mAllChannels)
                        if (channel.isHd())
                            result.add(channel);
                    Collections.sort(result, new ChannelComparator());
                    break;
                }

                case Category.HISTORY:
                {
                    // Последние просмотренные оставляем как последние просмотренные и сортируем в порядке
                    // уменьшения времени последнего воспроизведения
                    for (Channel channel : mAllChannels)
                        if (channel.getLastPlayTime() != null)
                            result.add(channel);
                    Collections.sort(result, new Comparator<Channel>()
                    {
                        @Override
                        public int compare(Channel lhs, Channel rhs)
                        {
                            // Обратный, чтобы отсортировать по убыванию
                            return Utils.compare(rhs.getLastPlayTime(), lhs.getLastPlayTime());
                        }
                    });
                    break;
                }

                default:
                {
                    // В остальных случаях оставляем только интересующие нас каналы
                    for (Channel channel : mAllChannels)
                        if (channel.getCategoryId() == mCategoryId)
                            result.add(channel);
                    Collections.sort(result, new ChannelComparator());
                    break;
                }
            }
        }
        else
            result = null;

        return result;
    }

    public int getCategoryId()
    {
        return mCategoryId;
    }

    @Override
    public Filter getFilter()
    {
        // The filter is created on first use and the same instance is returned by every later
        // call.
        if (mFilter == null)
            mFilter = new CategoriesFilter();

        return mFilter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The base getView supplies the row, which may be recycled. That is why each branch below
        // sets both states (alpha and colour filter, highlight or transparent background),
        // clearing whatever the previous channel left.
        View view = super.getView(position, convertView, parent);
        final Channel channel = getItem(position);

        ImageView image = (ImageView)view.findViewById(R.id.channel_image);
        TextView caption = (TextView)view.findViewById(R.id.channel_caption);
        FavButton favButton = (FavButton)view.findViewById(R.id.action_fav_toggle);

        mImageLoader.displayImage(channel.getLogoUrl(), image, mDisplayImageOptions);
        if (channel.isUserCanWatch())
        {
            view.setAlpha(1);
            image.setColorFilter(null);
        }
        else
        {
            // Channels the user cannot watch are drawn at 30% opacity, and a zero-saturation
            // colour matrix turns their logo grey.
            view.setAlpha(0.3f);

            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            image.setColorFilter(filter);
        }
        caption.setText(channel.getName());
        favButton.setFav(channel.isFavourite());

        if (channel.getId() == mHighlightedChannelId)
            view.setBackgroundColor(0x4c33b5e5);
        else
            view.setBackgroundColor(Color.TRANSPARENT);

        // A new listener on every bind captures this row's channel, so a recycled view never
        // reports the channel it showed before.
        favButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mCallbacks != null)
                    mCallbacks.onChannelsAdapterFavouriteClick(channel);
            }
        });

        return view;
    }

    /**
     * Returns at once. The shown list changes, and the callback fires, only when the background
     * task finishes.
     */
    public void setCategoryId(int categoryId)
    {
        mCategoryId = categoryId;
        // Фильтруем каналы в фоновом потоке
        new FilterChannelsByActiveCategoryTask().execute();

        Log.d(TAG, hashCode() + " ChannelsAdapter setCategoryId");
    }

    @Override
    public void setData(List<Channel> channels)
    {
        Log.d(TAG, hashCode() + " ChannelsAdapter setData");

        // A null list clears the copy without starting a task, so the rows already shown remain
        // until the next setData or category change.
        if (channels != null)
        {
            // The list is copied so that later changes to the caller's list do not affect
            // filtering.
            mAllChannels = new ArrayList<>(channels);
            // Фильтруем каналы в фоновом потоке
            new FilterChannelsByActiveCategoryTask().execute();
        }
        else
            mAllChannels = null;
    }

    public void setHighlightedChannel(int id)
    {
        mHighlightedChannelId = id;
        // Redraws the visible rows so that the new highlight appears and the old one is cleared.
        notifyDataSetChanged();
    }

    //region Класс фильтра категорий

    private class CategoriesFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence prefix)
        {
            List<Channel> filteredChannels = new ArrayList<>();

            // Runs on the Filter's worker thread and matches case-insensitively. Names that start
            // with the text come first, then names that merely contain it, each group in
            // mAllChannels order. For "one", "One Plus" is listed before "Channel One".
            if (!TextUtils.isEmpty(prefix) && mAllChannels != null)
            {
                String expectedPrefix = prefix.toString().toLowerCase();

                // Добавляем те каналы, название которых начинается с заданного префикса
                for (Channel channel : mAllChannels)
                    if (channel.getName().toLowerCase().startsWith(expectedPrefix))
                        filteredChannels.add(channel);

                // Добавляем те каналы, в названии которых имеется заданный префикс, если раньше не были добавлены
                for (Channel channel : mAllChannels)
                    if ((filteredChannels.indexOf(channel) == -1) && channel.getName().toLowerCase().contains(expectedPrefix))
                        filteredChannels.add(channel);
            }
            else
                // Без дополнительного фильтра просто берём каналы из активной категории
                filteredChannels = getChannelsByActiveCategoryId();

            FilterResults filterResults = new FilterResults();
            filterResults.count = (filteredChannels != null) ? filteredChannels.size() : 0;
            filterResults.values = filteredChannels;

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Runs on the main thread. The base setData is called here too, so mAllChannels stays
            // the full list.
            ChannelsAdapter.super.setData((List<Channel>)results.values);
            Log.d(TAG, hashCode() + " ChannelsAdapter filtered '" + constraint + "'");
        }
    }

    //endregion
}
