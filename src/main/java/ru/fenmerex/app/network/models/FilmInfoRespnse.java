/*
 * Reply wrapping a single FilmInfo in its data field, with status fields.
 */
package ru.fenmerex.app.network.models;

@SuppressWarnings("CanBeFinal")
public class FilmInfoRespnse extends ApiResponse {
    public FilmInfo data;
}
