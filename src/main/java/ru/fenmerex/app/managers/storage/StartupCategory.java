package ru.fenmerex.app.managers.storage;

/**
 * Stored by name under "startup_category"; unknown names read as LAST.
 */
public enum StartupCategory {
    FAV,  // Favourites category
    LAST  // Last selected category
}
