/*
 * Reply carrying a list of Zone entries with the inherited status fields.
 */
package ru.fenmerex.app.network.models;

import java.util.List;

@SuppressWarnings("CanBeFinal")
public class ZonesList extends ApiResponse {
    public List<Zone> data;
}
