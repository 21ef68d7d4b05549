/*
 * Reply carrying one source string with the inherited status fields.
 */
package ru.fenmerex.app.network.models;

@SuppressWarnings("CanBeFinal")
public class HttpSource extends ApiResponse {
    public String source;
}
