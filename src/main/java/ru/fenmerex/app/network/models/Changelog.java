/*
 * Reply mapping each string key to an array of changelog lines, which is exposed only through a
 * getter.
 */
package ru.fenmerex.app.network.models;

import java.util.Map;

@SuppressWarnings("CanBeFinal")
public class Changelog extends ApiResponse {
    private Map<String, String[]> changelog;

    public Map<String, String[]> getChangelog() {
        return changelog;
    }
}
