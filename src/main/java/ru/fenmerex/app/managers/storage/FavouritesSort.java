package ru.fenmerex.app.managers.storage;

/**
 * Stored by constant name under "fav_sort"; unknown names read as ALPHABETICALLY.
 */
public enum FavouritesSort {
    ALPHABETICALLY,  // Sort by channel name
    BY_POSITION      // Sort by channel position in favourites
}
