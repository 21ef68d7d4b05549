/*
 * Reply wrapping a TelecastsList in its data field, with status fields.
 */
package ru.fenmerex.app.network.models;

import ru.fenmerex.app.models.TelecastsList;

@SuppressWarnings("CanBeFinal")
public class TranslationEpg extends ApiResponse {
    public TelecastsList data;
}
