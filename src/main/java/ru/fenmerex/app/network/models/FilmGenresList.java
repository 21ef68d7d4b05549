/*
 * Named group of FilmGenre entries, nested inside FilmGenreCategoriesList replies.
 */
package ru.fenmerex.app.network.models;

import java.util.List;

@SuppressWarnings("CanBeFinal")
public class FilmGenresList {
    public String name;
    public List<FilmGenre> genres;

}
