/*
 * Robolectric tests of the films screen against the test server. The list first shows a «Жанры»
 * header and indented genre rows. A genre shows films in pages of twenty and loads more when the
 * last row is selected. A film shows its description and source rows, and a source starts a view
 * intent. The second test checks that switching genres while a page is still loading ends with the
 * second genre's films and title.
 */
package ru.fenmerex.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.fenmerex.app.R;
import ru.fenmerex.app.TestUtil;

@RunWith(RobolectricTestRunner.class)
public class IonFilmsActivityTest {
    @Test
    public void genreThenFilmThenSourceOpensThePlayer() {
        TestUtil.logIn();
        // A registered player is needed so the source's ACTION_VIEW intent resolves; the second
        // test opens no source and skips it.
        TestUtil.installPlayer();
        IonFilmsActivity activity = Robolectric.buildActivity(IonFilmsActivity.class).setup().visible().get();
        ListView list = activity.findViewById(R.id.films_list);
        // Four rows: the header followed by the genres.
        TestUtil.waitUntil(() -> list.getCount() == 4);
        assertEquals("Жанры", list.getItemAtPosition(0));
        // Genres are indented with four spaces under the header.
        assertEquals("    Комедии", list.getItemAtPosition(1));

        list.performItemClick(null, 1, 1);
        // A first page holds twenty films.
        TestUtil.waitUntil(() -> list.getCount() == 20);
        // Newest first
        assertEquals("Дача", list.getItemAtPosition(0));
        // The end of the list asks the next page
        list.setSelection(19);
        // The second page adds four films, ending the list at 24.
        TestUtil.waitUntil(() -> list.getCount() == 24);
        assertEquals("Весёлые соседи", list.getItemAtPosition(23));

        list.performItemClick(null, 0, 0);
        // The film view lists its two sources as rows.
        TestUtil.waitUntil(() -> list.getCount() == 2);
        assertTrue(((TextView) activity.findViewById(R.id.films_message)).getText().toString().startsWith("Дача\nЖанр: Комедии\nКиноПоиск: "));
        list.performItemClick(null, 0, 0);

        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        // The source URL is built on the server's base URL.
        assertEquals(TestUtil.server().baseUrl() + "/films/24/720.mp4", player.getDataString());
    }

    @Test
    public void aGenreOpenedWhileAnothersPageLoadsGetsItsOwnFilms() {
        TestUtil.logIn();
        IonFilmsActivity activity = Robolectric.buildActivity(IonFilmsActivity.class).setup().visible().get();
        ListView list = activity.findViewById(R.id.films_list);
        TestUtil.waitUntil(() -> list.getCount() == 4);

        // «Драмы», then back and «Комедии» before the dramas' page has come
        list.performItemClick(null, 2, 2);
        // Back returns to the genre list while the dramas request may still be running.
        activity.onBackPressed();
        list.performItemClick(null, 1, 1);
        TestUtil.waitUntil(() -> list.getCount() == 20);
        assertEquals("Дача", list.getItemAtPosition(0));
        // Besides the films, the title must follow the genre opened last.
        assertEquals("Комедии", activity.getTitle());
    }
}
