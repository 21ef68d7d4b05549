/*
 * Server reply carrying a source string and its type label, plus status fields.
 */
package ru.fenmerex.app.network.models;

@SuppressWarnings("CanBeFinal")
public class AceSource extends ApiResponse {
    public String source;
    public String type;
}
