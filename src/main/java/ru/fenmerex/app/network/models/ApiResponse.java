/*
 * Base reply shape, a success flag and an error message, inherited by the response models.
 */
package ru.fenmerex.app.network.models;

@SuppressWarnings("CanBeFinal")
public class ApiResponse {
    public boolean success;
    public String error;
}
