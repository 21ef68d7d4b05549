/*
 * Film source entry pairing a display name with a URL string.
 */
package ru.fenmerex.app.network.models;

@SuppressWarnings("CanBeFinal")
public class FilmSource {
    public String name;
    public String url;
}
