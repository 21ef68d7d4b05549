/*
 * Reply carrying a list of Film entries with the inherited status fields.
 */
package ru.fenmerex.app.network.models;

import java.util.List;

@SuppressWarnings("CanBeFinal")
public class FilmsList extends ApiResponse {
    public List<Film> data;
}
