/*
 * Zone with an id and display name; toString returns the name for list display.
 */
package ru.fenmerex.app.network.models;

@SuppressWarnings("CanBeFinal")
public class Zone {
    public String id;
    public String name;

    @Override
    public String toString() {
        return name;
    }
}
