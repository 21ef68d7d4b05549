/*
 * Wraps each remote method as a blocking static call. Each method fills a parameter map, most of
 * them adding the current session from getSession. It then passes the map to remoteProcedureCall
 * with the expected response class and usually unwraps one field of the reply. Failures surface as
 * ApiException from BaseApi. Because remoteProcedureCall is marked WorkerThread, these calls
 * belong on a background thread, such as inside ApiAsyncTask.callApiInBackground.
 */
package ru.fenmerex.app.network;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import ru.fenmerex.app.models.Category;
import ru.fenmerex.app.models.Channel;
import ru.fenmerex.app.models.TelecastsList;
import ru.fenmerex.app.models.UserInfo;
import ru.fenmerex.app.network.api_helpers.SourceType;
import ru.fenmerex.app.network.models.AceSource;
import ru.fenmerex.app.network.models.ApiResponse;
import ru.fenmerex.app.network.models.CategoriesList;
import ru.fenmerex.app.network.models.Changelog;
import ru.fenmerex.app.network.models.ChannelsList;
import ru.fenmerex.app.network.models.FavouritePos;
import ru.fenmerex.app.network.models.Film;
import ru.fenmerex.app.network.models.FilmGenre;
import ru.fenmerex.app.network.models.FilmGenreCategoriesList;
import ru.fenmerex.app.network.models.FilmGenresList;
import ru.fenmerex.app.network.models.FilmInfo;
import ru.fenmerex.app.network.models.FilmInfoRespnse;
import ru.fenmerex.app.network.models.FilmOrder;
import ru.fenmerex.app.network.models.FilmSource;
import ru.fenmerex.app.network.models.FilmSourcesList;
import ru.fenmerex.app.network.models.FilmsList;
import ru.fenmerex.app.network.models.HttpSource;
import ru.fenmerex.app.network.models.NoxbitSource;
import ru.fenmerex.app.network.models.TranslationEpg;
import ru.fenmerex.app.network.models.Version;
import ru.fenmerex.app.network.models.Zone;
import ru.fenmerex.app.network.models.ZonesList;

/**
 * Relies on BaseApi for getSession and remoteProcedureCall and keeps no state of its own.
 */
public class Api extends BaseApi {

    /*
     * System
     */

    public static Version checkApplicationVersion() throws ApiException {
        // Sends the application name and a fixed version string; no session is needed.
        Map<String, String> params = new HashMap<>();
        params.put("application", "android");
        params.put("version", "4.0.35");

        return remoteProcedureCall(Version.class, "version", params);
    }

    public static Changelog getFullChangelog() throws ApiException {
        Map<String, String> params = new HashMap<>();
        params.put("application", "android");
        String versionName = "4.0.35";
        // split takes a regex, so the dot is escaped; "4.0.35" yields major_version "4".
        String major_version = versionName.split("\\.")[0];
        params.put("major_version", major_version);

        return remoteProcedureCall(Changelog.class, "changelog", params);
    }

    public static UserInfo getUserInfo() throws ApiException {
        Map<String, String> params = new HashMap<>();
        params.put("session", getSession());

        return remoteProcedureCall(UserInfo.class, "userinfo", params);
    }

    /*
     * Channels
     */
    public static List<Channel> getChannels(SourceType sourceType) throws ApiException {
        Map<String, String> params = new HashMap<>();
        // Only TORRENT and HTTP add a type parameter; any other value sends the request without
        // one.
        switch (sourceType) {
            case TORRENT:
                params.put("type", "torrent");
                break;
            case HTTP:
                params.put("type", "http");
                break;
        }
        params.put("session", getSession());

        // Returns only the channels field of the parsed reply.
        return remoteProcedureCall(ChannelsList.class, "channel_list", params).channels;
    }

    public static int favouriteChannelAdd(int channelId) throws ApiException {
        Map<String, String> params = new HashMap<>();
        params.put("session", getSession());
        params.put("channel_id", Integer.toString(channelId));

        // Returns the favourite position the server assigned. A caller can store it on the Channel
        // through setFavourite, and a positive value makes isFavourite true.
        return remoteProcedureCall(FavouritePos.class, "favourite_add", params).position;
    }

    public static void favouriteChannelSetPosition(int channelId, int position) throws ApiException {
        Map<String, String> params = new HashMap<>();
        params.put("session", getSession());
        params.put("channel_id", Integer.toString(channelId));
        params.put("position", Integer.toString(position));

        // The reply is parsed only to check its success flag; nothing is returned.
        remoteProcedureCall(ApiResponse.class, "favourite_set_position", params);
    }

    public static void favouriteChannelDelete(int channelId) throws ApiException {
        Map<String, String> params = new HashMap<>();
        params.put("session", getSession());
        params.put("channel_id", Integer.toString(channelId));

        remoteProcedureCall(ApiResponse.class, "favourite_delete", params);
    }

    public static AceSource getTranslationAceSource(int channelId, boolean lowQuality) throws ApiException {
        Map<String, String> params = new HashMap<>();
        params.put("session", getSession());
        params.put("channel_id", Integer.toString(channelId));
        // The flag is sent only when true; normal quality leaves the key out rather than sending
        // 0.
        if (lowQuality) {
            params.put("lowquality", "1");
        }

        // getRecordAceSource uses the same AceSource reply type; only the method name and the id
        // key differ.
        return remoteProcedureCall(AceSource.class, "translation_stream", params);
    }

    public static NoxbitSource getTranslationNoxbitSource(int channelId) throws ApiException {
        Map<String, String> params = new HashMap<>();
        params.put("session", getSession());
        params.put("channel_id", Integer.toString(channelId));

        return remoteProcedureCall(NoxbitSource.class, "get_noxbit_url", params);
    }

    public static String getTranslationHttpSource(int channelId, String zoneId, boolean withHls) throws ApiException {
        // LinkedHashMap keeps the query parameters in insertion order: session, channel_id,
        // zone_id, nohls.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("session", getSession());
        params.put("channel_id", Integer.toString(channelId));
        params.put("zone_id", zoneId);
        // The server flag is inverted: withHls true sends nohls=0, and false sends nohls=1.
        params.put("nohls", withHls ? "0" : "1");

        return remoteProcedureCall(HttpSource.class, "translation_http", params).source;
    }

    public static List<Category> getCategories() throws ApiException {
        Map<String, String> params = new HashMap<>();
        params.put("session", getSession());

        return remoteProcedureCall(CategoriesList.class, "translation_category", params).categories;
    }

    public static TelecastsList getChannelEpg(int epgId, DateTime day) throws ApiException {
        Map<String, String> params = new HashMap<>();
        params.put("session", getSession());
        params.put("epg_id", Integer.toString(epgId));
        // The window is the whole calendar day of the given DateTime, in its own time zone, in
        // Unix seconds. For a UTC day starting at second 86400, btime is 86400 and etime is
        // 172800. Taking the next day's start instead of adding 24 hours keeps days with a clock
        // change correct.
        long beginTime = day.withTimeAtStartOfDay().getMillis() / 1000L;
        long endTime = day.plusDays(1).withTimeAtStartOfDay().getMillis() / 1000L;
        params.put("btime", Long.toString(beginTime));
        params.put("etime", Long.toString(endTime));

        // The data field is a TelecastsList, so callers can ask it for the current programme.
        return remoteProcedureCall(TranslationEpg.class, "translation_epg", params).data;
    }

    public static AceSource getRecordAceSource(int recordId) throws ApiException {
        Map<String, String> params = new HashMap<>();
        params.put("session", getSession());
        params.put("record_id", Integer.toString(recordId));

        return remoteProcedureCall(AceSource.class, "arc_stream", params);
    }

    public static String getRecordHttpSource(int recordId, String zoneId) throws ApiException {
        // Ordered like getTranslationHttpSource, so the query reads session, record_id, zone_id.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("session", getSession());
        params.put("record_id", Integer.toString(recordId));
        params.put("zone_id", zoneId);

        return remoteProcedureCall(HttpSource.class, "arc_http", params).source;
    }

    /*
     * Movies
     */

    public static List<Zone> getTsZones() throws ApiException {
        Map<String, String> params = new HashMap<>();
        params.put("session", getSession());

        return remoteProcedureCall(ZonesList.class, "get_zones", params).data;
    }

    public static List<FilmGenresList> getFilmGenres() throws ApiException {
        Map<String, String> params = new HashMap<>();
        params.put("session", getSession());

        // Returns groups of genres as FilmGenresList items rather than a flat genre list.
        return remoteProcedureCall(FilmGenreCategoriesList.class, "films_alt_genres", params).data;
    }

    public static List<Film> getFilmsList(FilmGenre filmGenre, FilmOrder order, int offset, int limit) throws ApiException {
        Map<String, String> params = new HashMap<>();
        // The genre's own query goes in first, so any key it shares with session, order, skip or
        // limit is overwritten by the values put after it.
        params.putAll(filmGenre.query);
        params.put("session", getSession());
        params.put("order", order.toString());
        // offset is sent as skip for paging: offset 40 with limit 20 asks for the 41st to 60th
        // films.
        params.put("skip", Integer.toString(offset));
        params.put("limit", Integer.toString(limit));

        return remoteProcedureCall(FilmsList.class, "film_alt_list", params).data;
    }

    public static FilmInfo getFilmInfo(int filmId) throws ApiException {
        Map<String, String> params = new HashMap<>();
        params.put("session", getSession());
        params.put("film_id", Integer.toString(filmId));

        return remoteProcedureCall(FilmInfoRespnse.class, "film_alt_info", params).data;
    }

    public static List<FilmSource> getFilmSource(int filmId) throws ApiException {
        Map<String, String> params = new HashMap<>();
        params.put("session", getSession());
        params.put("film_id", Integer.toString(filmId));

        // A film can have several sources, returned as the data list.
        return remoteProcedureCall(FilmSourcesList.class, "film_alt_http", params).data;
    }

    public static List<Film> searchFilms(String query) throws ApiException {
        Map<String, String> params = new HashMap<>();
        params.put("session", getSession());
        // The raw query text is passed on as is; Uri.Builder in buildUrl percent-encodes it.
        params.put("q", query);

        return remoteProcedureCall(FilmsList.class, "film_alt_search", params).data;
    }

}
