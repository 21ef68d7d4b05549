/*
 * Plain film entry with a numeric id, a name and a poster string, and no status fields.
 */
package ru.fenmerex.app.network.models;

@SuppressWarnings("CanBeFinal")
public class Film {
    public int id;
    public String name;
    public String poster;
}
