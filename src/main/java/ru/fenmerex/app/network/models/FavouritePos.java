/*
 * Reply carrying a single favourite position number with the status fields.
 */
package ru.fenmerex.app.network.models;

@SuppressWarnings("CanBeFinal")
public class FavouritePos extends ApiResponse {
    public int position;
}
