/*
 * Browses films in one ListView whose rows change with the level. Each level is shown through
 * showRows, which keeps the adapter's labels and mItems index-aligned, so a click finds its object
 * by position. Genres load once in onCreate. A genre opens a paged film list that grows as the
 * list end scrolls into view, a search fills the same level at once, and a film opens its info and
 * sources, where a source starts the player. Every answer that arrives late is checked against the
 * current list or level before it is shown.
 */
package ru.fenmerex.app.activities;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.fenmerex.app.R;
import ru.fenmerex.app.network.Api;
import ru.fenmerex.app.network.ApiAsyncTask;
import ru.fenmerex.app.network.ApiException;
import ru.fenmerex.app.network.models.Film;
import ru.fenmerex.app.network.models.FilmGenre;
import ru.fenmerex.app.network.models.FilmGenresList;
import ru.fenmerex.app.network.models.FilmInfo;
import ru.fenmerex.app.network.models.FilmOrder;
import ru.fenmerex.app.network.models.FilmSource;
import ru.fenmerex.app.utils.GlobalMenuHandler;
import ru.fenmerex.app.utils.Utils;

/**
 * Films in one list that goes three levels deep: genre groups with their genres, the films of a
 * genre (or of a search), then one film's info and its sources. Back goes up one level.
 */
public class IonFilmsActivity extends BaseActivity
{
    /**
     * Films asked for per request; a page with fewer than this ends paging for the list.
     */
    private static final int PAGE_SIZE = 20;

    private enum Level {GENRES, FILMS, FILM}

    /**
     * Current depth; late answers and the Back key both check it.
     */
    private Level mLevel = Level.GENRES;
    private ListView mList;
    private Spinner mOrder;
    private TextView mMessage;
    private ArrayAdapter<String> mAdapter;
    /**
     * What each row stands for: a FilmGenre, a Film, a FilmSource, or null for a group's name.
     */
    private final List<Object> mItems = new ArrayList<>();

    /**
     * Genre groups from the API, null until they arrive.
     */
    private List<FilmGenresList> mGenres;
    /**
     * Genre whose films are listed; null when the film list holds search results, which turns off
     * paging and hides the order spinner.
     */
    private FilmGenre mGenre;
    /**
     * A new list for each genre, order and search, so an answer for one no longer on screen is known.
     */
    private List<Film> mFilms = new ArrayList<>();
    /**
     * True while a page request is out, so scrolling never starts a second one.
     */
    private boolean mFilmsLoading;
    /**
     * Set once a short page arrives; openFilms resets it for each new list.
     */
    private boolean mFilmsExhausted;

    private void showRows(Level level, List<String> labels, List<?> items)
    {
        mLevel = level;
        // The order spinner applies only to a genre's paged list, not to search results or other
        // levels.
        mOrder.setVisibility(level == Level.FILMS && mGenre != null ? View.VISIBLE : View.GONE);
        mItems.clear();
        // mItems and the adapter get the same number of entries in the same order; the click
        // listener indexes one by the other's position.
        mItems.addAll(items);
        mAdapter.clear();
        mAdapter.addAll(labels);
    }

    private void showError(ApiException e)
    {
        mMessage.setText(e.getLocalizedMessage(this));
        mMessage.setVisibility(View.VISIBLE);
    }

    private void showGenres()
    {
        setTitle(R.string.action_films);
        mMessage.setVisibility(View.GONE);
        List<String> labels = new ArrayList<>();
        List<Object> items = new ArrayList<>();
        for (FilmGenresList group : mGenres)
        {
            labels.add(group.name);
            // A group's name row maps to null, so a click on it matches no branch and does
            // nothing; its genres follow, indented by four spaces.
            items.add(null);
            for (FilmGenre genre : group.genres)
            {
                labels.add("    " + genre.name);
                items.add(genre);
            }
        }
        showRows(Level.GENRES, labels, items);
    }

    private void showFilms()
    {
        setTitle(mGenre != null ? mGenre.name : getString(R.string.action_search));
        mMessage.setVisibility(View.GONE);
        List<String> labels = new ArrayList<>();
        for (Film film : mFilms)
            labels.add(film.name);
        // mFilms itself is passed, and showRows copies its entries into mItems.
        showRows(Level.FILMS, labels, mFilms);
    }

    private void openFilms(FilmGenre genre)
    {
        mGenre = genre;
        // A new list object, not a cleared one, so requests still out for the old list see films
        // != mFilms and drop their page.
        mFilms = new ArrayList<>();
        mFilmsExhausted = false;
        showFilms();
        loadNextFilmsPage();
    }

    /**
     * Loads the next page of the genre's films in the chosen order; a short page is the last one.
     */
    private void loadNextFilmsPage()
    {
        // Does nothing for search results, while a request is out, or after the last page.
        if (mGenre == null || mFilmsLoading || mFilmsExhausted)
            return;

        mFilmsLoading = true;
        final FilmGenre genre = mGenre;
        // The spinner position indexes FilmOrder.values(), so the entries of film_order_titles
        // must stay in the order of the enum constants.
        final FilmOrder order = FilmOrder.values()[mOrder.getSelectedItemPosition()];
        final List<Film> films = mFilms;
        // The offset is the number of films held; after two full pages it is 40.
        final int offset = mFilms.size();

        new ApiAsyncTask<List<Film>>()
        {
            @Override
            protected List<Film> callApiInBackground() throws ApiException
            {
                return Api.getFilmsList(genre, order, offset, PAGE_SIZE);
            }

            @Override
            protected void onApiSuccess(List<Film> result)
            {
                mFilmsLoading = false;
                // A page that comes after the genre or the order changed is dropped, and the list
                // on screen asks for its own
                if (films != mFilms)
                {
                    // The stale request had held mFilmsLoading, so the current list may have had
                    // no request of its own yet; this call starts it.
                    loadNextFilmsPage();
                    return;
                }
                mFilms.addAll(result);
                // A page of 7 ends paging; a full page of 20 does not, and the next request then
                // returns a short or empty page that does.
                mFilmsExhausted = result.size() < PAGE_SIZE;
                // While a film is open, the new films are kept in mFilms and shown on Back.
                if (mLevel == Level.FILMS)
                    showFilms();
            }

            @Override
            protected void onApiError(ApiException exception)
            {
                mFilmsLoading = false;
                // After an error on the current list, loading is false and the list is not
                // exhausted, so reaching the end of the list again asks for the same page.
                if (films != mFilms)
                    loadNextFilmsPage();
                else
                    showError(exception);
            }
        }.execute();
    }

    private void searchFilms(final String query)
    {
        // A null genre stops loadNextFilmsPage, so a genre page still out finds films != mFilms,
        // calls it and returns at once.
        mGenre = null;
        mFilms = new ArrayList<>();
        final List<Film> films = mFilms;
        showFilms();

        new ApiAsyncTask<List<Film>>()
        {
            @Override
            protected List<Film> callApiInBackground() throws ApiException
            {
                return Api.searchFilms(query);
            }

            @Override
            protected void onApiSuccess(List<Film> result)
            {
                // An answer for a search no longer on screen is dropped
                if (films != mFilms || mLevel != Level.FILMS)
                    return;
                mFilms.addAll(result);
                showFilms();
            }

            @Override
            protected void onApiError(ApiException exception)
            {
                if (films == mFilms && mLevel == Level.FILMS)
                    showError(exception);
            }
        }.execute();
    }

    private void openFilm(final Film film)
    {
        setTitle(film.name);
        mMessage.setText(R.string.films_loading);
        mMessage.setVisibility(View.VISIBLE);
        // Empty rows at the FILM level, with a loading text, until info and sources arrive.
        showRows(Level.FILM, new ArrayList<String>(), new ArrayList<>());

        new ApiAsyncTask<Pair<FilmInfo, List<FilmSource>>>()
        {
            @Override
            protected Pair<FilmInfo, List<FilmSource>> callApiInBackground() throws ApiException
            {
                // Info and sources are fetched one after the other; a failure in either reports
                // one error.
                return Pair.create(Api.getFilmInfo(film.id), Api.getFilmSource(film.id));
            }

            @Override
            protected void onApiSuccess(Pair<FilmInfo, List<FilmSource>> result)
            {
                // Dropped if Back has already left the film.
                if (mLevel != Level.FILM)
                    return;
                FilmInfo info = result.first;
                // The message shows the film info followed by the sources heading; the rows below
                // are the sources.
                mMessage.setText(getString(R.string.films_info, info.name, TextUtils.join(", ", info.genres),
                        info.kp_rating, info.imdb_rating, info.length, info.country, info.year,
                        TextUtils.join(", ", info.actors), info.description) + "\n\n" + getString(R.string.films_sources));
                List<String> labels = new ArrayList<>();
                for (FilmSource source : result.second)
                    labels.add(source.name);
                showRows(Level.FILM, labels, result.second);
            }

            @Override
            protected void onApiError(ApiException exception)
            {
                showError(exception);
            }
        }.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_films);

        mList = (ListView)findViewById(R.id.films_list);
        mOrder = (Spinner)findViewById(R.id.films_order);
        mMessage = (TextView)findViewById(R.id.films_message);

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Object item = mItems.get(position);
                if (item instanceof FilmGenre)
                    openFilms((FilmGenre)item);
                else if (item instanceof Film)
                    openFilm((Film)item);
                else if (item instanceof FilmSource)
                    Utils.startPlayerActivity(IonFilmsActivity.this, Uri.parse(((FilmSource)item).url));
            }
        });
        mList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            // totalItemCount > 0 keeps an empty list from asking; the guard in loadNextFilmsPage
            // absorbs the repeated calls onScroll makes.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // The next page is asked when the list's end comes into view
                if (mLevel == Level.FILMS && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount)
                    loadNextFilmsPage();
            }
        });

        ArrayAdapter<CharSequence> orders = ArrayAdapter.createFromResource(this, R.array.film_order_titles, android.R.layout.simple_spinner_item);
        orders.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mOrder.setAdapter(orders);
        mOrder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            // Last order acted on, starting at 0 like the spinner, so the spinner's first
            // selection event does not reload.
            private int mPosition = 0;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if (position != mPosition && mGenre != null)
                {
                    mPosition = position;
                    // openFilms restarts the same genre from offset 0 in the new order.
                    openFilms(mGenre);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        new ApiAsyncTask<List<FilmGenresList>>()
        {
            @Override
            protected List<FilmGenresList> callApiInBackground() throws ApiException
            {
                return Api.getFilmGenres();
            }

            @Override
            protected void onApiSuccess(List<FilmGenresList> result)
            {
                mGenres = result;
                // If the user has already searched, the genres are stored and shown only on Back.
                if (mLevel == Level.GENRES)
                    showGenres();
            }

            @Override
            protected void onApiError(ApiException exception)
            {
                showError(exception);
            }
        }.execute();
    }

    @Override
    public void onBackPressed()
    {
        // FILM goes back to the films still in mFilms; FILMS goes to the genres only once they are
        // loaded, otherwise the activity is left.
        if (mLevel == Level.FILM)
            showFilms();
        else if (mLevel == Level.FILMS && mGenres != null)
            showGenres();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.films, menu);
        getMenuInflater().inflate(R.menu.global, menu);

        SearchView searchView = (SearchView)menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Search runs on submit only; returning false from onQueryTextChange leaves typing
                // to the SearchView.
                searchFilms(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return GlobalMenuHandler.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
    }
}
