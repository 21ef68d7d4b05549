/*
 * Film sort orders. toString returns the lowercase name, so RATING_KP becomes "rating_kp", except
 * THREE_MONTH_VIEWS, which becomes "3month_views".
 */
package ru.fenmerex.app.network.models;

public enum FilmOrder {
    AIR_DATE, THREE_MONTH_VIEWS, RATING_KP, RATING_IMDB;

    @Override
    public String toString() {
        if (equals(THREE_MONTH_VIEWS)) {
            return "3month_views";
        }

        return name().toLowerCase();
    }
}
