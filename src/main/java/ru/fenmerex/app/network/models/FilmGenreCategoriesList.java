/*
 * Reply carrying a list of genre groups, each one a FilmGenresList.
 */
package ru.fenmerex.app.network.models;

import java.util.List;

@SuppressWarnings("CanBeFinal")
public class FilmGenreCategoriesList extends ApiResponse {
    public List<FilmGenresList> data;
}
