package ru.fenmerex.app.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The star of a channel row: filled and gold for a favourite, hollow and grey otherwise. It takes
 * no focus, so the row itself stays clickable.
 */
public class FavButton extends Button {
    private boolean mFav;

    public FavButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        setBackgroundResource(0);
        setTextSize(24);
        setFav(false);
    }

    public boolean isFav() {
        return mFav;
    }

    public void setFav(boolean fav) {
        mFav = fav;
        setText(fav ? "\u2605" : "\u2606");
        setTextColor(fav ? Color.rgb(0xff, 0xa0, 0x00) : Color.GRAY);
    }
}
