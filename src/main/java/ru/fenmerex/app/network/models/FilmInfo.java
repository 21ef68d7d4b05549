/*
 * Film details with every value kept as a string or string array, including ratings, length and
 * year, so nothing here is parsed into numbers.
 */
package ru.fenmerex.app.network.models;

@SuppressWarnings("CanBeFinal")
public class FilmInfo {
    public String name;
    public String[] genres;
    public String kp_rating;
    public String imdb_rating;
    public String length;
    public String country;
    public String year;
    public String[] actors;
    public String description;
}
