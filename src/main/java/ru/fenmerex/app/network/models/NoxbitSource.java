/*
 * Reply carrying one url string, which SourceUrl labels as an http source.
 */
package ru.fenmerex.app.network.models;

@SuppressWarnings("CanBeFinal")
public class NoxbitSource extends ApiResponse {
    public String url;
}
