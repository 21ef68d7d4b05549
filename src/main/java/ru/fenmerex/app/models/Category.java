/*
 * Describes a channel category, ordered by its sort position. The Context constructor builds only
 * the three built-in categories with negative ids (favourites, HD, history), taking their display
 * names from string resources and leaving position and adult at their defaults.
 */
package ru.fenmerex.app.models;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.fenmerex.app.R;

public class Category implements Comparable<Category> {

    public static final int FAVOURITES = -1;
    public static final int HD = -2;
    public static final int HISTORY = -3;

    private int id;
    private String name;
    private int position;
    private boolean adult;

    /**
     * Any id other than FAVOURITES, HD or HISTORY throws, so this constructor cannot build a
     * server category.
     */
    public Category(int categoryId, Context context) {
        switch (categoryId) {
            case FAVOURITES:
                id = FAVOURITES;
                name = context.getString(R.string.category_favourites);
                break;
            case HD:
                id = HD;
                name = context.getString(R.string.category_hd);
                break;
            case HISTORY:
                id = HISTORY;
                name = context.getString(R.string.category_history);
                break;
            default:
                throw new RuntimeException("Invalid category id");
        }
    }

    @Override
    public int compareTo(@NonNull Category category) {
        // Sorts ascending by position: positions 3 and 7 give -4, so the first one sorts earlier.
        return getSortPosition() - category.getSortPosition();
    }

    @Override
    public String toString() {
        return getName();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isAdult() {
        return adult;
    }

    public int getSortPosition() {
        return position;
    }
}
