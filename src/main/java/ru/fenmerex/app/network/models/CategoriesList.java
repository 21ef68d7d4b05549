/*
 * Reply carrying the list of categories alongside the inherited status fields.
 */
package ru.fenmerex.app.network.models;

import java.util.List;

import ru.fenmerex.app.models.Category;

@SuppressWarnings("CanBeFinal")
public class CategoriesList extends ApiResponse {
    public List<Category> categories;
}
