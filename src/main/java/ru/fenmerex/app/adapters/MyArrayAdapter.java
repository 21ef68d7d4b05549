/*
 * Backs a list with a list that setData can replace, null included. getCount and getItem read that
 * list. getView reuses a recycled row or inflates the constructor's layout. Subclasses override
 * getView to bind each row's data.
 */
package ru.fenmerex.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter whose rows are inflated from one layout; subclasses fill the row views in getView.
 * A null list shows no rows.
 */
public class MyArrayAdapter<T> extends BaseAdapter
{
    private final LayoutInflater mInflater;
    /**
     * Layout resource inflated for every new row.
     */
    private final int mLayout;
    private List<T> mData;

    public MyArrayAdapter(Context context, int layout)
    {
        mInflater = LayoutInflater.from(context);
        mLayout = layout;
    }

    @Override
    public int getCount()
    {
        // Before the first setData, or after setData(null), the list reports zero rows and never
        // asks for items.
        return mData != null ? mData.size() : 0;
    }

    @Override
    public T getItem(int position)
    {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so ids follow rows rather than items when setData swaps the
        // list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // attachToRoot is false because the list attaches returned rows itself; the parent is
        // passed only to resolve the row's layout params.
        return convertView != null ? convertView : mInflater.inflate(mLayout, parent, false);
    }

    public void setData(List<T> data)
    {
        mData = data;
        // Observers such as an attached ListView re-read getCount and rebind their visible rows
        // after this.
        notifyDataSetChanged();
    }
}
