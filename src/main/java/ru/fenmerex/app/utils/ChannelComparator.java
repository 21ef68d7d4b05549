/*
 * Orders channels for display by a fixed chain of keys: channels the user can watch come first,
 * then favourites, then favourite position when the stored favourites sort is BY_POSITION, then
 * the name under Russian collation. Each key is consulted only when every earlier key ties, and
 * equal names end the chain with 0.
 */
package ru.fenmerex.app.utils;

import android.support.annotation.NonNull;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import ru.fenmerex.app.managers.storage.FavouritesSort;
import ru.fenmerex.app.managers.storage.Storage;
import ru.fenmerex.app.models.Channel;

public class ChannelComparator implements Comparator<Channel> {
    private final boolean mSortWatchableBeforeOthers;
    private final boolean mSortFavBeforeNonFav;
    private final boolean mSortFavByPosition;
    private final boolean mSortAlphabetically;

    private final Collator mRussianCollator;

    public ChannelComparator() {
        mSortWatchableBeforeOthers = true;
        mSortFavBeforeNonFav = true;
        // Read once at construction, so a comparator built before the setting changes keeps the
        // old order.
        mSortFavByPosition = (Storage.getFavouritesSort() == FavouritesSort.BY_POSITION);
        mSortAlphabetically = true;

        mRussianCollator = Collator.getInstance(new Locale("ru", "RU"));
    }

    private int compareBooleans(boolean b1, boolean b2) {
        if (b1 == b2) {
            return 0;
        }
        // true sorts before false: compareBooleans(true, false) gives -1, so the watchable or
        // favourite channel is placed first.
        return b1 ? -1 : 1;
    }

    private int compareIntegers(int i1, int i2) {
        // Uses explicit comparisons instead of i1 - i2, which could overflow for extreme values.
        if (i1 < i2) {
            return -1;
        }
        return (i1 == i2) ? 0 : 1;
    }

    private int compareStrings(@NonNull String s1, @NonNull String s2) {
        return mRussianCollator.compare(s1, s2);
    }

    @Override
    public int compare(@NonNull Channel lhs, @NonNull Channel rhs) {
        int comparingResult;

        if (mSortWatchableBeforeOthers) {
            comparingResult = compareBooleans(lhs.isUserCanWatch(), rhs.isUserCanWatch());
            if (comparingResult != 0) {
                return comparingResult;
            }
        }

        if (mSortFavBeforeNonFav) {
            comparingResult = compareBooleans(lhs.isFavourite(), rhs.isFavourite());
            if (comparingResult != 0) {
                return comparingResult;
            }
        }

        // Applies to any pair still tied at this point, including two non-favourites, whose stored
        // positions are compared as well.
        if (mSortFavByPosition) {
            comparingResult = compareIntegers(lhs.getFavouritePos(), rhs.getFavouritePos());
            if (comparingResult != 0) {
                return comparingResult;
            }
        }

        if (mSortAlphabetically) {
            // The collator orders Cyrillic names by Russian rules rather than by raw character
            // codes.
            comparingResult = compareStrings(lhs.getName(), rhs.getName());
            if (comparingResult != 0) {
                return comparingResult;
            }
        }

        return 0;
    }
}
