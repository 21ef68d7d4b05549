/*
 * Binds one programme guide entry per row: its start time in 24-hour HH:mm format and its title,
 * styled by the telecast's status. The row view comes from the base adapter's getView and may be
 * recycled.
 */
package ru.fenmerex.app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.fenmerex.app.R;
import ru.fenmerex.app.models.Telecast;

public class TelecastsAdapter extends MyArrayAdapter<Telecast>
{
    public TelecastsAdapter(Context context)
    {
        super(context, R.layout.item_telecast);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = super.getView(position, convertView, parent);
        Telecast telecast = getItem(position);

        TextView time = (TextView)view.findViewById(R.id.telecast_time);
        TextView caption = (TextView)view.findViewById(R.id.telecast_caption);

        time.setText(telecast.getBegin().toString("HH:mm"));
        caption.setText(telecast.getName());

        // Each case sets both typeface and colour so a recycled row never keeps the style of an
        // earlier telecast. Pending and past unrecorded entries share plain grey, the entry airing
        // now is bold black, and past recorded ones are red.
        switch (telecast.getStatus())
        {
            case PENDING:
            {
                caption.setTypeface(Typeface.DEFAULT);
                caption.setTextColor(Color.GRAY);
                break;
            }

            case AIRING_NOW:
            {
                caption.setTypeface(Typeface.DEFAULT_BOLD);
                caption.setTextColor(Color.BLACK);
                break;
            }

            case PAST_RECORDED:
            {
                caption.setTypeface(Typeface.DEFAULT);
                caption.setTextColor(Color.RED);
                break;
            }

            case PAST_NOT_RECORDED:
            {
                caption.setTypeface(Typeface.DEFAULT);
                caption.setTextColor(Color.GRAY);
                break;
            }
        }

        return view;
    }
}
