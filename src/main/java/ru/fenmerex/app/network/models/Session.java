/*
 * Reply carrying the session string with the inherited status fields.
 */
package ru.fenmerex.app.network.models;

@SuppressWarnings("CanBeFinal")
public class Session extends ApiResponse {
    public String session;
}
