/*
 * Genre entry with a display name and a string-to-string query map.
 */
package ru.fenmerex.app.network.models;

import java.util.Map;

@SuppressWarnings("CanBeFinal")
public class FilmGenre {
    public String name;
    public Map<String, String> query;
}
