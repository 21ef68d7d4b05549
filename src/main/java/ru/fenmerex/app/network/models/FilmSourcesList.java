/*
 * Reply carrying a list of FilmSource entries with the inherited status fields.
 */
package ru.fenmerex.app.network.models;

import java.util.List;

@SuppressWarnings("CanBeFinal")
public class FilmSourcesList extends ApiResponse {
    public List<FilmSource> data;
}
