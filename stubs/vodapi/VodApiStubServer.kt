// Stand-in for the VOD API, not the real server. It answers the endpoints the TV app's
// repositories call from stubs/vod-catalog.json and from state it keeps in memory, plus the
// device-approval page /pair, placeholder artwork /art/* and a silent WAV stream /stream/*.
// Start it with `mvn -q compile exec:java@vod-server`.
package vodapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** An error reply: the HTTP status and the `code`/`message` body the app reads. */
class ApiError(val status: Int, val code: String, override val message: String) : Exception(message)

/** One request under /api/v1/: its query, JSON body and bearer token. */
class Call(val query: Map<String, String>, val body: JSONObject, val bearer: String?)

class VodApiStubServer(
    catalogFile: File = File(System.getProperty("vod.catalog", "stubs/vod-catalog.json")),
) {
    private val catalog = VodCatalog(catalogFile)
    private val artDir = File(catalogFile.absoluteFile.parentFile, "art")
    private lateinit var server: HttpServer
    private lateinit var executor: ExecutorService
    private val random = SecureRandom()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    private class Session(val token: String, val user: User, val deviceUid: String) {
        var profileId: Int? = null

        /** Set by clear-selection, so auto-login does not undo an explicit profile switch. */
        var cleared = false
    }

    private class DeviceCode(val code: String, val userCode: String, val deviceUid: String, val expiresAt: Long) {
        var status = "pending"
        var user: User? = null
    }

    private class DevicePreference(var autoLogin: Int? = null, var trusted: Int? = null, var trustedUntil: Instant? = null)

    private class Resume(val time: Int, val updated: Long)

    private class Playback(val userId: Int, val lastReport: Long, val pausedSince: Long?) {
        fun active(now: Long) = now - lastReport < ACTIVE_MS && (pausedSince == null || now - pausedSince < PAUSE_MS)
    }

    private val sessions = mutableMapOf<String, Session>()
    private val deviceCodes = mutableMapOf<String, DeviceCode>()
    private val preferences = mutableMapOf<String, DevicePreference>()
    private val watchLists = mutableMapOf<Int, MutableList<Int>>()
    private val ratings = mutableMapOf<Int, MutableMap<String, Int>>()
    private val resumes = mutableMapOf<Int, MutableMap<Int, Resume>>()
    private val playbacks = mutableMapOf<String, Playback>()

    fun start(port: Int): VodApiStubServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        executor = Executors.newCachedThreadPool()
        server.executor = executor
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        when {
            path.startsWith("/api/v1/") -> api(ex, path.removePrefix("/api/v1/"))
            path == "/pair" -> pairPage(ex)
            path.startsWith("/art/") -> art(ex, path.removePrefix("/art/"))
            path.startsWith("/stream/") -> stream(ex, path.removePrefix("/stream/"))
            else -> send(ex, 404, "text/plain", "Not found".toByteArray())
        }
    }

    // ---- routing ---------------------------------------------------------------------------

    /** "#" matches a number, "*" any segment; the matched segments are the handler's arguments. */
    private val routes = listOf(
        route("POST auth/device/code") { c, _ -> deviceCode(c) },
        route("POST auth/device/token") { c, _ -> deviceToken(c) },
        route("POST auth/login") { c, _ -> login(c) },
        route("POST auth/logout") { c, _ -> logout(c) },
        route("GET session") { c, _ -> data(sessionJson(auth(c).also(::autoLogin))) },
        route("POST profiles/select") { c, _ -> selectProfile(c) },
        route("POST profiles/clear-selection") { c, _ -> clearSelection(c) },
        route("POST profiles/device-preference") { c, _ -> devicePreference(c) },
        route("PATCH profiles/#") { c, p -> updateProfile(c, p[0].toInt()) },
        route("GET home") { c, _ -> home(c) },
        route("GET libraries") { c, _ -> libraries(c) },
        route("GET libraries/#/items") { c, p -> libraryItems(c, p[0].toInt()) },
        route("GET search") { c, _ -> search(c) },
        route("GET watch-list") { c, _ -> watchList(c) },
        route("POST watch-list") { c, _ -> setWatchList(c, c.body.optInt("video_id"), true) },
        route("DELETE watch-list/#") { c, p -> setWatchList(c, p[0].toInt(), false) },
        route("GET videos/#") { c, p -> videoDetail(c, p[0].toInt()) },
        route("GET videos/#/credits") { c, p -> auth(c).let { data(JSONObject().put("credits", credits(creditsOf(video(p[0]))))) } },
        route("GET series/#") { c, p -> seriesDetail(c, p[0].toInt()) },
        route("GET series/#/episodes") { c, p -> episodes(c, p[0].toInt()) },
        route("GET people/#") { c, p -> person(c, p[0].toInt()) },
        route("GET genres/*") { c, p -> genre(c, p[0]) },
        route("POST ratings") { c, _ -> rate(c) },
        route("POST playback/#/start") { c, p -> auth(c).let { startPlayback(video(p[0])) } },
        route("POST playback/#/progress") { c, p -> progress(c, video(p[0])) },
        route("GET playback/#/status") { c, p -> status(c, video(p[0])) },
        route("GET updates/current") { c, _ -> update(c) },
    )

    private fun route(pattern: String, handler: (Call, List<String>) -> JSONObject) = pattern to handler

    private fun api(ex: HttpExchange, rawPath: String) {
        val (status, reply) = try {
            val segments = rawPath.split("/").map(::decode)
            val text = ex.requestBody.readBytes().toString(StandardCharsets.UTF_8)
            val call = Call(
                query = form(ex.requestURI.rawQuery),
                body = if (text.isBlank()) JSONObject() else JSONObject(text),
                bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim(),
            )
            val (handler, args) = routes.firstNotNullOfOrNull { (pattern, handler) ->
                match(pattern, ex.requestMethod, segments)?.let { handler to it }
            } ?: throw ApiError(404, "not_found", "No such endpoint.")
            200 to synchronized(this) { handler(call, args) }
        } catch (error: ApiError) {
            error.status to JSONObject().put("code", error.code).put("message", error.message)
        } catch (error: JSONException) {
            400 to JSONObject().put("code", "bad_request").put("message", "The request body is not valid JSON.")
        } catch (error: RuntimeException) {
            500 to JSONObject().put("code", "server_error").put("message", "Stand-in server error: $error")
        }
        send(ex, status, "application/json; charset=utf-8", reply.toString().toByteArray())
    }

    private fun match(pattern: String, method: String, segments: List<String>): List<String>? {
        val parts = pattern.split(" ", "/")
        if (parts[0] != method || parts.size - 1 != segments.size) return null
        val args = mutableListOf<String>()
        for ((part, segment) in parts.drop(1).zip(segments)) {
            when {
                part == "#" && segment.toIntOrNull() != null -> args += segment
                part == "*" && segment.isNotEmpty() -> args += segment
                part != segment -> return null
            }
        }
        return args
    }

    // ---- auth, session, profiles -----------------------------------------------------------

    private fun deviceCode(c: Call): JSONObject {
        val code = DeviceCode(token(), userCode(), deviceUid(c), System.currentTimeMillis() + CODE_TTL_S * 1000L)
        deviceCodes[code.code] = code
        return data(
            JSONObject()
                .put("device_code", code.code)
                .put("user_code", code.userCode)
                .put("verification_uri", "$baseUrl/pair")
                .put("expires_in", CODE_TTL_S)
                .put("interval", POLL_INTERVAL_S),
        )
    }

    private fun deviceToken(c: Call): JSONObject {
        val code = deviceCodes[c.body.optString("device_code")]
        if (code == null || code.expiresAt < System.currentTimeMillis()) {
            code?.let { deviceCodes.remove(it.code) }
            throw ApiError(400, "expired_token", "This sign-in code has expired. Request a new code.")
        }
        return when (code.status) {
            "denied" -> {
                deviceCodes.remove(code.code)
                throw ApiError(400, "access_denied", "The sign-in request was denied.")
            }
            "approved" -> {
                deviceCodes.remove(code.code)
                data(sessionJson(newSession(code.user!!, code.deviceUid)))
            }
            else -> throw ApiError(428, "authorization_pending", "Waiting for the code to be approved.")
        }
    }

    private fun login(c: Call): JSONObject {
        val user = checkUser(c.body.optString("username"), c.body.optString("password"))
            ?: throw ApiError(422, "invalid_credentials", "Incorrect username or password.")
        return data(sessionJson(newSession(user, deviceUid(c))))
    }

    private fun logout(c: Call): JSONObject {
        c.bearer?.let { sessions.remove(it); playbacks.remove(it) }
        return data(JSONObject().put("signed_out", true))
    }

    private fun selectProfile(c: Call): JSONObject {
        val session = auth(c)
        val profile = profile(session, c.body.optInt("profile_id"))
        if (profile.pin != null) {
            val pin = c.body.optString("pin")
            val trusted = pin.isEmpty() && trustedPreference(session.deviceUid)?.trusted == profile.id
            if (!trusted) checkPin(profile, pin)
        }
        session.profileId = profile.id
        session.cleared = false
        return data(sessionJson(session))
    }

    private fun clearSelection(c: Call): JSONObject {
        val session = auth(c)
        session.user.profiles.firstOrNull { it.id == session.profileId }?.takeIf { it.pin != null }
            ?.let { checkPin(it, c.body.optString("current_pin")) }
        session.profileId = null
        session.cleared = true
        return data(sessionJson(session))
    }

    private fun devicePreference(c: Call): JSONObject {
        val session = auth(c)
        val profile = if (c.body.isNull("auto_login_profile_id")) null else profile(session, c.body.optInt("auto_login_profile_id"))
        val preference = preferences.getOrPut(session.deviceUid) { DevicePreference() }
        val trust = c.body.optBoolean("trust_pin_device") && profile?.pin != null
        if (trust) checkPin(profile!!, c.body.optString("pin"))
        preference.autoLogin = profile?.id
        preference.trusted = if (trust) profile!!.id else null
        preference.trustedUntil = if (trust) Instant.now().plus(TRUST_DAYS).truncatedTo(ChronoUnit.SECONDS) else null
        return data(JSONObject().put("device_preference", preferenceJson(session.deviceUid)))
    }

    private fun updateProfile(c: Call, id: Int): JSONObject {
        val profile = profile(auth(c), id)
        VodCatalog.PROFILE_DEFAULTS.keys.forEach { key ->
            c.body.optString(key).takeIf { it.isNotBlank() }?.let { profile.settings.put(key, it) }
        }
        return data(JSONObject().put("profile", JSONObject(profile.settings.toString()).put("id", profile.id)))
    }

    private fun newSession(user: User, deviceUid: String): Session =
        Session(token(), user, deviceUid).also {
            sessions[it.token] = it
            autoLogin(it)
        }

    /** Activates the device's startup profile when it has no PIN or the device trusts it. */
    private fun autoLogin(session: Session) {
        if (session.profileId != null || session.cleared) return
        val preference = preferences[session.deviceUid] ?: return
        val profile = session.user.profiles.firstOrNull { it.id == preference.autoLogin } ?: return
        if (profile.pin == null || trustedPreference(session.deviceUid)?.trusted == profile.id) session.profileId = profile.id
    }

    private fun trustedPreference(deviceUid: String): DevicePreference? =
        preferences[deviceUid]?.takeIf { it.trusted != null && it.trustedUntil?.isAfter(Instant.now()) == true }

    private fun sessionJson(session: Session): JSONObject = JSONObject()
        .put("access_token", session.token)
        .put("user", JSONObject().put("id", session.user.id).put("username", session.user.username).put("role", session.user.role))
        .put("profiles", JSONArray(session.user.profiles.map(::profileJson)))
        .put("active_profile_id", session.profileId ?: JSONObject.NULL)
        .put("profile_selection_required", session.profileId == null && session.user.profiles.isNotEmpty())
        .put("device_preference", preferenceJson(session.deviceUid))

    private fun profileJson(profile: Profile): JSONObject = JSONObject(profile.settings.toString())
        .put("id", profile.id)
        .put("name", profile.name)
        .put("pin_required", profile.pin != null)

    private fun preferenceJson(deviceUid: String): JSONObject {
        val trusted = trustedPreference(deviceUid)
        return JSONObject()
            .put("auto_login_profile_id", preferences[deviceUid]?.autoLogin ?: JSONObject.NULL)
            .put("trusted_profile_id", trusted?.trusted ?: JSONObject.NULL)
            .put("trusted_until", trusted?.trustedUntil?.toString())
    }

    private fun auth(c: Call): Session =
        sessions[c.bearer] ?: throw ApiError(401, "unauthorized", "Your session has expired. Sign in again.")

    private fun profile(session: Session, id: Int): Profile =
        session.user.profiles.firstOrNull { it.id == id } ?: throw notFound("Profile")

    private fun checkPin(profile: Profile, pin: String) {
        if (pin.isBlank()) throw ApiError(422, "pin_required", "Enter the 4-digit PIN for ${profile.name}.")
        if (pin != profile.pin) throw ApiError(422, "invalid_pin", "Incorrect PIN for ${profile.name}.")
    }

    private fun checkUser(username: String, password: String): User? =
        catalog.users.firstOrNull { it.username.equals(username.trim(), ignoreCase = true) && it.password == password }

    /** Watch lists, ratings and resume positions belong to the active profile (or the account). */
    private fun Session.key(): Int = profileId ?: -user.id

    // ---- browse ----------------------------------------------------------------------------

    private fun home(c: Call): JSONObject {
        val session = auth(c)
        val progress = resumes[session.key()].orEmpty().entries.sortedByDescending { it.value.updated }
        val watching = progress.mapNotNull { (id, resume) -> catalog.videos[id]?.takeIf { !finished(it, resume.time) } }
        val nextUp = progress.mapNotNull { (id, resume) ->
            val video = catalog.videos[id]?.takeIf { finished(it, resume.time) } ?: return@mapNotNull null
            nextEpisode(video)?.takeIf { it.id !in resumes[session.key()].orEmpty() }
        }.distinctBy { it.series }
        val recent = recent(catalog.movies)
        val hero = watching.firstOrNull() ?: byKey(catalog.featured) ?: recent.first()
        return data(
            JSONObject()
                .put("hero", item(hero, session))
                .put("continue_watching", items(watching, session))
                .put("next_up", items(nextUp, session))
                .put("recently_added", items(recent.take(RAIL), session))
                .put("recent_shows", items(recent(catalog.series).take(RAIL), session))
                .put("trending", items(catalog.trending.mapNotNull(::byKey), session))
                .put("top_rated", items((catalog.movies + catalog.series).sortedByDescending { it.ratingValue }.take(RAIL), session))
                .put("new_episodes", items(recent(catalog.series).map { it.episodes.last() }, session)),
        )
    }

    private fun libraries(c: Call): JSONObject {
        val session = auth(c)
        val profile = session.user.profiles.firstOrNull { it.id == session.profileId }
        val libraries = catalog.libraries.map { library ->
            val categories = catalog.categories.filter { library.id in it.libraryIds }
            JSONObject()
                .put("id", library.id)
                .put("name", library.name)
                .put("category_ids", JSONArray(categories.map { it.id }))
                .put("categories", JSONArray(categories.map { JSONObject().put("id", it.id).put("name", it.name) }))
                .put("is_pinned", library.pinned)
        }
        val categories = catalog.categories.map { JSONObject().put("id", it.id).put("name", it.name).put("library_ids", JSONArray(it.libraryIds)) }
        return data(
            JSONObject()
                .put("data", JSONArray(libraries))
                .put("categories", JSONArray(categories))
                .put("pinned_library_ids", JSONArray(catalog.libraries.filter { it.pinned }.map { it.id }))
                .put("navigation_mode", profile?.settings?.optString("library_sidebar_mode") ?: "libraries"),
        )
    }

    private fun libraryItems(c: Call, id: Int): JSONObject {
        val session = auth(c)
        val library = catalog.libraries.firstOrNull { it.id == id } ?: throw notFound("Library")
        val videos = catalog.movies.filter { it.libraryId == library.id }
        val shows = catalog.series.filter { it.libraryId == library.id }
        var titles: List<Title> = when (c.query["content"]) {
            "movies" -> videos.filter { it.type == "movie" }
            "concerts" -> videos.filter { it.type == "concert" }
            "series" -> shows
            "episodes" -> shows.flatMap { it.episodes }
            else -> videos + shows
        }
        c.query["q"]?.trim()?.takeIf { it.isNotEmpty() }?.let { q -> titles = titles.filter { it.title.contains(q, ignoreCase = true) } }
        c.query["letter"]?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }?.let { letter ->
            titles = titles.filter { title -> title.title.first().uppercaseChar().let { if (it in 'A'..'Z') "$it" else "#" } == letter }
        }
        titles = when (c.query["sort"]) {
            "title" -> titles.sortedBy { it.title.lowercase() }
            "rating" -> titles.sortedByDescending { it.ratingValue }
            else -> recent(titles)
        }
        // Library items are read at the root of the reply, not under "data".
        return page(titles, c.query, 48, "data") { item(it, session) }
    }

    private fun search(c: Call): JSONObject {
        val session = auth(c)
        val q = c.query["query"].orEmpty().trim()
        fun <T : Title> find(titles: List<T>) = if (q.isEmpty()) emptyList() else titles.filter { it.title.contains(q, ignoreCase = true) }
        val films = find(catalog.movies)
        val series = find(catalog.series)
        val episodes = find(catalog.series.flatMap { it.episodes })
        val people = if (q.isEmpty()) emptyList() else catalog.people.values.filter { it.name.contains(q, ignoreCase = true) }
        val top = (films + series + episodes).sortedBy { if (it.title.startsWith(q, ignoreCase = true)) 0 else 1 }
            .map { item(it, session) } + people.map(::personItem)
        val counts = JSONObject()
            .put("top", films.size + series.size + episodes.size + people.size)
            .put("films", films.size)
            .put("series", series.size)
            .put("episodes", episodes.size)
            .put("people", people.size)
        return data(
            JSONObject()
                .put("query", q)
                .put("top", JSONArray(top.take(RAIL)))
                .put("films", items(films.take(SECTION), session))
                .put("series", items(series.take(SECTION), session))
                .put("episodes", items(episodes.take(SECTION), session))
                .put("people", JSONArray(people.take(SECTION).map(::personItem)))
                .put("counts", counts),
        )
    }

    private fun watchList(c: Call): JSONObject {
        val session = auth(c)
        val list = watchLists[session.key()].orEmpty()
        c.query["video_id"]?.let { return data(JSONObject().put("in_watch_list", it.toIntOrNull() in list)) }
        val search = c.query["search"].orEmpty().trim()
        val videos = list.mapNotNull { catalog.videos[it] }.filter {
            it.title.contains(search, ignoreCase = true) || it.series?.title?.contains(search, ignoreCase = true) == true
        }
        return data(page(videos, c.query, 24, "videos") { item(it, session) })
    }

    private fun setWatchList(c: Call, videoId: Int, add: Boolean): JSONObject {
        val session = auth(c)
        val video = video("$videoId")
        val list = watchLists.getOrPut(session.key()) { mutableListOf() }
        list.remove(video.id)
        if (add) list.add(0, video.id)
        return data(JSONObject().put("video_id", video.id).put("in_watch_list", add))
    }

    // ---- details ---------------------------------------------------------------------------

    private fun videoDetail(c: Call, id: Int): JSONObject {
        val session = auth(c)
        val video = video("$id")
        val version = JSONObject()
            .put("resolution", "1080p")
            .put("video_codec", "h264")
            .put("audio_codec", "pcm_mulaw")
            .put("file_size", video.duration * 8000L)
        val json = item(video, session)
            .put("available", true)
            .put("library_name", catalog.libraries.firstOrNull { it.id == video.libraryId }?.name)
            .put("director", creditsOf(video).firstOrNull { it.role == "Director" }?.person?.name)
            .put("finishes_at_label", "Ends at %tR".format(LocalTime.now().plusSeconds((video.duration - resumeTime(session, video)).toLong())))
            .put("credits", credits(creditsOf(video)))
            .put("versions", JSONArray().put(version))
            .put("user_rating", ratings[session.key()]?.get("video:${video.id}"))
        video.series?.let { series ->
            json.put("episodes", items(series.episodes.filter { it.season == video.season }, session))
            nextEpisode(video)?.let { json.put("next_episode", episodeRef(it)) }
        }
        return data(JSONObject().put("video", json))
    }

    private fun seriesDetail(c: Call, id: Int): JSONObject {
        val session = auth(c)
        val series = catalog.seriesById(id) ?: throw notFound("Series")
        val progress = resumes[session.key()].orEmpty()
        val watched = series.episodes.count { episode -> progress[episode.id]?.let { finished(episode, it.time) } == true }
        val json = item(series, session)
            .put("total_episodes", series.episodes.size)
            .put("episodes_watched", watched)
            .put("overall_progress_percent", watched * 100 / series.episodes.size)
            .put("credits", credits(series.credits))
            .put("user_rating", ratings[session.key()]?.get("series:${series.id}"))
        series.episodes.firstOrNull { episode -> progress[episode.id]?.let { finished(episode, it.time) } != true }
            ?.let { json.put("next_episode", episodeRef(it)) }
        return data(JSONObject().put("series", json))
    }

    private fun episodes(c: Call, id: Int): JSONObject {
        val session = auth(c)
        val series = catalog.seriesById(id) ?: throw notFound("Series")
        return data(page(series.episodes, c.query, 50, "data") { item(it, session) })
    }

    private fun person(c: Call, id: Int): JSONObject {
        val session = auth(c)
        val person = catalog.people[id] ?: throw notFound("Person")
        return data(
            JSONObject()
                .put("person", JSONObject().put("id", person.id).put("name", person.name).put("known_department", person.department))
                .put("appearances", items(catalog.appearances(person), session)),
        )
    }

    private fun genre(c: Call, name: String): JSONObject {
        val session = auth(c)
        fun <T : Title> inGenre(titles: List<T>) = titles.filter { title -> title.genreList.any { it.equals(name.trim(), ignoreCase = true) } }
        val movies = inGenre(catalog.movies)
        val series = inGenre(catalog.series)
        val genre = (movies + series).firstOrNull()?.genreList?.first { it.equals(name.trim(), ignoreCase = true) } ?: throw notFound("Genre")
        return data(JSONObject().put("genre", genre).put("movies", items(movies, session)).put("series", items(series, session)))
    }

    private fun rate(c: Call): JSONObject {
        val session = auth(c)
        val type = c.body.optString("media_type")
        val id = c.body.optInt("media_id")
        val rating = c.body.optInt("rating")
        if (type == "series") catalog.seriesById(id) ?: throw notFound("Series") else video("$id")
        if (rating !in 1..5) throw ApiError(422, "invalid_rating", "Choose a rating from 1 to 5.")
        ratings.getOrPut(session.key()) { mutableMapOf() }["${if (type == "series") "series" else "video"}:$id"] = rating
        return data(JSONObject().put("media_type", type).put("media_id", id).put("rating", rating))
    }

    // ---- playback and updates --------------------------------------------------------------

    private fun startPlayback(video: Video): JSONObject {
        val json = stream(video)
            .put("has_subtitles", false)
            .put("audio_tracks", JSONArray().put(JSONObject().put("id", "0").put("label", "English").put("language", "en").put("default", true)))
            .put("subtitle_tracks", JSONArray())
        nextEpisode(video)?.let { json.put("next_episode", episodeRef(it)) }
        return data(json)
    }

    /**
     * A playback counts against the account's stream limit while its session reported progress in
     * the last minute and has not been paused for two minutes; a session that is not yet playing
     * gets stop_playback once the other sessions fill the limit.
     */
    private fun progress(c: Call, video: Video): JSONObject {
        val session = auth(c)
        val now = System.currentTimeMillis()
        val others = playbacks.count { (token, playback) -> token != session.token && playback.userId == session.user.id && playback.active(now) }
        val mine = playbacks[session.token]?.takeIf { it.active(now) }
        val stop = mine == null && others >= session.user.streamLimit
        if (!stop) {
            val time = c.body.optInt("time").coerceAtLeast(0)
            val paused = c.body.optInt("paused") == 1
            resumes.getOrPut(session.key()) { mutableMapOf() }[video.id] = Resume(time, now)
            playbacks[session.token] = Playback(session.user.id, now, if (paused) mine?.pausedSince ?: now else null)
        }
        return data(
            JSONObject()
                .put("stop_playback", stop)
                .put("limit", session.user.streamLimit)
                .put("active_playbacks", others + if (stop) 0 else 1),
        )
    }

    private fun status(c: Call, video: Video): JSONObject {
        if (sessions[c.bearer] == null) {
            return data(JSONObject().put("revoke", true).put("message", "This session has ended. Sign in again to keep watching."))
        }
        val json = if (c.query["refresh_stream"] == "1") stream(video) else JSONObject()
        return data(json.put("revoke", false))
    }

    private fun stream(video: Video): JSONObject = JSONObject()
        .put("stream_url", "$baseUrl/stream/${video.id}.wav?t=${token()}")
        .put("stream_token_expires_at", Instant.now().plusSeconds(STREAM_TTL_S.toLong()).truncatedTo(ChronoUnit.SECONDS).toString())
        .put("stream_token_ttl_seconds", STREAM_TTL_S)

    private fun update(c: Call): JSONObject {
        val channel = c.query["channel"] ?: "stable"
        val release = catalog.updates.optJSONObject(channel) ?: throw notFound("Release channel")
        val available = release.optInt("version_code") > (c.query["version_code"]?.toIntOrNull() ?: 0)
        return data(JSONObject().put("update_available", available).put("release", JSONObject(release.toString()).put("channel", channel)))
    }

    // ---- media objects ---------------------------------------------------------------------

    /** A media item: ids go out as "key" (and "id" for the home hero rule), artwork as absolute URLs. */
    private fun item(title: Title, session: Session): JSONObject {
        val json = JSONObject()
            .put("id", title.id)
            .put("title", title.title)
            .put("year", title.year)
            .put("runtime", title.runtime)
            .put("genres", title.genres)
            .put("rating", title.rating)
            .put("plot", title.plot)
            .put("content_rating", title.contentRating)
            .put("poster_url", art(title.id))
            .put("poster_thumb_url", art(title.id))
            .put("backdrop_url", art(title.id))
        when (title) {
            is Series -> json.put("key", "series:${title.id}").put("type", "series").put("episode_count", title.episodes.size)
            is Video -> {
                json.put("key", "video:${title.id}").put("type", title.type).put("duration", title.duration)
                    .put("quality", "1080p").put("has_subtitles", false)
                resumeTime(session, title).takeIf { it > 0 }?.let { json.put("resume_time", it) }
                title.series?.let {
                    json.put("series_id", it.id).put("series_title", it.title).put("season", title.season).put("episode", title.episode)
                }
            }
        }
        return json
    }

    private fun items(titles: List<Title>, session: Session) = JSONArray(titles.map { item(it, session) })

    /** People go through the app's media mapper too, so they carry a title. */
    private fun personItem(person: Person): JSONObject = JSONObject()
        .put("name", person.name)
        .put("title", person.name)
        .put("key", "person:${person.id}")
        .put("description", person.department)
        .put("poster_url", art(person.id))

    private fun credits(credits: List<Credit>) = JSONArray(
        credits.map {
            JSONObject()
                .put("person_id", it.person.id)
                .put("name", it.person.name)
                .put("role", it.role)
                .put("credit_type", it.type)
                .put("profile_url", art(it.person.id))
        },
    )

    private fun episodeRef(episode: Video): JSONObject = JSONObject()
        .put("id", episode.id)
        .put("title", episode.title)
        .put("season", episode.season)
        .put("episode", episode.episode)

    /** Episodes are credited with their series' cast and crew. */
    private fun creditsOf(video: Video) = video.series?.credits ?: video.credits

    private fun nextEpisode(video: Video): Video? =
        video.series?.episodes?.let { it.getOrNull(it.indexOf(video) + 1) }

    private fun art(id: Int) = "$baseUrl/art/${ART[id % ART.size]}.png"

    private fun <T> page(items: List<T>, query: Map<String, String>, perPageDefault: Int, key: String, map: (T) -> JSONObject): JSONObject {
        val perPage = query["per_page"]?.toIntOrNull()?.coerceIn(1, 100) ?: perPageDefault
        val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        return JSONObject()
            .put(key, JSONArray(items.drop((page - 1) * perPage).take(perPage).map(map)))
            .put("page", page)
            .put("pages", ((items.size + perPage - 1) / perPage).coerceAtLeast(1))
            .put("per_page", perPage)
            .put("total", items.size)
    }

    private fun <T : Title> recent(titles: List<T>) = titles.sortedWith(compareByDescending<T> { it.year }.thenByDescending { it.id })

    private fun byKey(key: String): Title? {
        val (type, id) = key.split(":").takeIf { it.size == 2 } ?: return null
        return if (type == "series") catalog.seriesById(id.toInt()) else catalog.videos[id.toInt()]
    }

    private fun video(id: String): Video = id.toIntOrNull()?.let { catalog.videos[it] } ?: throw notFound("Video")

    private fun resumeTime(session: Session, video: Video) = resumes[session.key()]?.get(video.id)?.time ?: 0

    private fun finished(video: Video, time: Int) = time * 100L >= video.duration * 95L

    private fun data(payload: JSONObject) = JSONObject().put("data", payload)

    private fun notFound(what: String) = ApiError(404, "not_found", "$what not found.")

    private fun deviceUid(c: Call) = c.body.optString("device_uid").ifBlank { "unknown-device" }

    private fun token() = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun userCode() = (1..8).map { CODE_LETTERS[random.nextInt(CODE_LETTERS.length)] }.joinToString("").chunked(4).joinToString("-")

    // ---- device approval page --------------------------------------------------------------

    private fun pairPage(ex: HttpExchange) {
        if (ex.requestMethod != "POST") {
            val code = form(ex.requestURI.rawQuery)["code"].orEmpty()
            return html(ex, 200, "Approve a TV", PAIR_FORM.replace("{code}", code.filter(Char::isLetterOrDigit).take(9)))
        }
        val fields = form(ex.requestBody.readBytes().toString(StandardCharsets.UTF_8))
        val entered = fields["code"].orEmpty().uppercase().filter(Char::isLetterOrDigit)
        val (status, message) = synchronized(this) {
            val code = deviceCodes.values.firstOrNull {
                it.userCode.replace("-", "") == entered && it.status == "pending" && it.expiresAt > System.currentTimeMillis()
            }
            val user = checkUser(fields["username"].orEmpty(), fields["password"].orEmpty())
            when {
                code == null -> 400 to "That code is unknown or has expired. Check the code on your TV."
                fields["action"] == "deny" -> 200 to "Sign-in denied. The TV was not signed in.".also { code.status = "denied" }
                user == null -> 401 to "Incorrect username or password."
                else -> 200 to "TV approved for ${user.username}. You can go back to your TV.".also { code.status = "approved"; code.user = user }
            }
        }
        html(ex, status, "Approve a TV", "<p>$message</p><p><a href=\"/pair\">Approve another code</a></p>")
    }

    private fun html(ex: HttpExchange, status: Int, title: String, body: String) = send(
        ex, status, "text/html; charset=utf-8",
        "<!doctype html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1>$body</body></html>".toByteArray(),
    )

    // ---- artwork and stream ----------------------------------------------------------------

    private fun art(ex: HttpExchange, name: String) {
        val file = File(artDir, name).takeIf { name.removeSuffix(".png") in ART && it.isFile }
            ?: return send(ex, 404, "text/plain", "Not found".toByteArray())
        send(ex, 200, "image/png", file.readBytes())
    }

    /** Silent mu-law WAV (format tag 7, 8000 Hz, 8-bit mono) as long as the video, capped; Range-aware. */
    private fun stream(ex: HttpExchange, name: String) {
        val video = Regex("(\\d+)\\.wav").matchEntire(name)?.groupValues?.get(1)?.toIntOrNull()?.let { catalog.videos[it] }
            ?: return send(ex, 404, "text/plain", "Not found".toByteArray())
        val dataSize = minOf(video.duration, MAX_STREAM_S) * 8000
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(7).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(dataSize).array()
        val size = 44L + dataSize
        var start = 0L
        var end = size - 1
        ex.responseHeaders.add("Content-Type", "audio/wav")
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
        if (range != null) {
            start = range.groupValues[1].toLong()
            range.groupValues[2].toLongOrNull()?.let { end = minOf(end, it) }
            if (start > end) {
                ex.responseHeaders.add("Content-Range", "bytes */$size")
                return ex.sendResponseHeaders(416, -1)
            }
            ex.responseHeaders.add("Content-Range", "bytes $start-$end/$size")
            ex.sendResponseHeaders(206, end - start + 1)
        } else {
            ex.sendResponseHeaders(200, size)
        }
        val chunk = ByteArray(64 * 1024)
        try {
            var position = start
            while (position <= end) {
                val count = minOf(chunk.size.toLong(), end - position + 1).toInt()
                for (i in 0 until count) chunk[i] = if (position + i < 44) header[(position + i).toInt()] else 0xFF.toByte()
                ex.responseBody.write(chunk, 0, count)
                position += count
            }
        } catch (_: java.io.IOException) {
            // The player closed the connection, e.g. after a seek.
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun form(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
        decode(it.substringBefore("=")) to decode(it.substringAfter("=", ""))
    }

    private fun decode(value: String) = URLDecoder.decode(value, StandardCharsets.UTF_8)

    private companion object {
        const val CODE_TTL_S = 600
        const val POLL_INTERVAL_S = 3
        const val STREAM_TTL_S = 3600
        const val MAX_STREAM_S = 30 * 60
        const val ACTIVE_MS = 60_000L
        const val PAUSE_MS = 120_000L
        const val RAIL = 12
        const val SECTION = 20
        const val CODE_LETTERS = "BCDFGHJKLMNPQRSTVWXZ"
        val TRUST_DAYS: Duration = Duration.ofDays(30)
        const val PAIR_FORM = """<form method="post" action="/pair">
<p><label>Code shown on the TV <input name="code" value="{code}" autocomplete="off"></label></p>
<p><label>Username <input name="username" autocomplete="username"></label></p>
<p><label>Password <input name="password" type="password" autocomplete="current-password"></label></p>
<p><button name="action" value="approve">Approve</button> <button name="action" value="deny">Deny</button></p>
</form>"""
    }
}

/** Runs the stand-in on the port of `vod.api.base.url` (the app's BuildConfig URL) until killed. */
fun main() {
    val url = System.getProperty("vod.api.base.url", "http://127.0.0.1:18080")
    val server = VodApiStubServer().start(URI(url).port.takeIf { it > 0 } ?: 18080)
    println("VOD API stand-in (not the real server) running at ${server.baseUrl}")
    println("Approve TV sign-ins at ${server.baseUrl}/pair")
    Thread.currentThread().join()
}
