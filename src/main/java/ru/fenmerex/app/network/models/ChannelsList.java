/*
 * Reply carrying a list of channels alongside the inherited status fields.
 */
package ru.fenmerex.app.network.models;

import java.util.List;

import ru.fenmerex.app.models.Channel;

@SuppressWarnings("CanBeFinal")
public class ChannelsList extends ApiResponse {
    public List<Channel> channels;
}
