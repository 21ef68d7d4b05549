/*
 * Shared options-menu handler that maps four menu item ids to activities and starts the matching
 * one from the given context.
 */
package ru.fenmerex.app.utils;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import ru.fenmerex.app.R;
import ru.fenmerex.app.activities.AboutActivity;
import ru.fenmerex.app.activities.IonFilmsActivity;
import ru.fenmerex.app.activities.ProfileActivity;
import ru.fenmerex.app.activities.SettingsActivity;

public class GlobalMenuHandler {
    /**
     * Общий код обработчика событий для меню ОПЦИИ
     *
     * @param context                 Контекст текущего приложения.
     * @param item                    Элемент, среагировавший на нажатие
     * @return Обработано ли нажатие
     */
    public static boolean onOptionsItemSelected(Context context, MenuItem item) {
        // Each matched id starts a new activity through the given context and returns true to
        // report that the click was handled.
        switch (item.getItemId()) {
            case R.id.action_films:
                context.startActivity(new Intent(context, IonFilmsActivity.class));
                return true;
            case R.id.action_profile:
                context.startActivity(new Intent(context, ProfileActivity.class));
                return true;
            case R.id.action_settings:
                context.startActivity(new Intent(context, SettingsActivity.class));
                return true;
            case R.id.action_about:
                context.startActivity(new Intent(context, AboutActivity.class));
                return true;
            // Any other id starts nothing and returns false, which leaves the item unhandled here.
            default:
                return false;
        }
    }
}
