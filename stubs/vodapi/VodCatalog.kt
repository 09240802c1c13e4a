// Stand-in for the VOD API, not the real server: the catalogue that VodApiStubServer serves,
// read once from stubs/vod-catalog.json.
package vodapi

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class Profile(val id: Int, val name: String, val pin: String?, val settings: JSONObject)

class User(
    val id: Int,
    val username: String,
    val password: String,
    val role: String,
    val streamLimit: Int,
    val profiles: List<Profile>,
)

class Person(val id: Int, val name: String, val department: String)

/** A person's part in a video or series; directors, writers and the like count as crew. */
class Credit(val person: Person, val role: String) {
    val type: String get() = if (role in crewRoles) "crew" else "cast"

    private companion object {
        val crewRoles = setOf("Director", "Writer", "Composer", "Music", "Sound Engineer", "Mixing", "Conductor")
    }
}

/** Shared by videos (movie, concert, episode) and series. */
open class Title(
    val id: Int,
    val title: String,
    val year: Int,
    val runtime: Int,
    val genres: String,
    val rating: String,
    val libraryId: Int,
    val contentRating: String?,
    val plot: String?,
    val credits: List<Credit>,
) {
    val art: String get() = ART[id % ART.size]
    val genreList: List<String> get() = genres.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    val ratingValue: Double get() = rating.toDoubleOrNull() ?: 0.0
}

class Video(
    id: Int,
    val type: String,
    title: String,
    year: Int,
    runtime: Int,
    genres: String,
    rating: String,
    libraryId: Int,
    contentRating: String?,
    plot: String?,
    credits: List<Credit>,
    val series: Series? = null,
    val season: Int = 0,
    val episode: Int = 0,
) : Title(id, title, year, runtime, genres, rating, libraryId, contentRating, plot, credits) {
    val duration: Int get() = runtime * 60
}

class Series(
    id: Int,
    title: String,
    year: Int,
    runtime: Int,
    genres: String,
    rating: String,
    libraryId: Int,
    contentRating: String?,
    plot: String?,
    credits: List<Credit>,
) : Title(id, title, year, runtime, genres, rating, libraryId, contentRating, plot, credits) {
    val episodes = mutableListOf<Video>()
}

class Library(val id: Int, val name: String, val pinned: Boolean)

class Category(val id: Int, val name: String, val libraryIds: List<Int>)

val ART = listOf("red", "blue", "green", "amber", "purple", "teal", "slate", "pink")

class VodCatalog(file: File) {
    private val root = JSONObject(file.readText())
    val users = root.getJSONArray("users").objects().map { u ->
        User(
            u.getInt("id"), u.getString("username"), u.getString("password"), u.optString("role", "viewer"),
            u.optInt("stream_limit", 1),
            u.getJSONArray("profiles").objects().map { p ->
                val settings = JSONObject()
                PROFILE_DEFAULTS.forEach { (key, value) -> settings.put(key, p.optString(key, value)) }
                Profile(p.getInt("id"), p.getString("name"), p.optString("pin").ifEmpty { null }, settings)
            },
        )
    }
    val people = root.getJSONArray("people").objects()
        .associate { it.getInt("id") to Person(it.getInt("id"), it.getString("name"), it.getString("department")) }
    val libraries = root.getJSONArray("libraries").objects()
        .map { Library(it.getInt("id"), it.getString("name"), it.optBoolean("pinned")) }
    val categories = root.getJSONArray("categories").objects()
        .map { Category(it.getInt("id"), it.getString("name"), it.getJSONArray("library_ids").ints()) }
    val series = root.getJSONArray("series").objects().map { s ->
        Series(
            s.getInt("id"), s.getString("title"), s.getInt("year"), s.getInt("runtime"), s.getString("genres"),
            s.getString("rating"), s.getInt("library"), s.optString("content_rating").ifEmpty { null },
            s.optString("plot").ifEmpty { null }, credits(s.optJSONArray("credits")),
        ).also { show ->
            // Episodes are generated from the season sizes; the named ones come first.
            val names = s.optJSONArray("episode_titles")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
            val seasons = s.getJSONArray("seasons").ints()
            seasons.forEachIndexed { index, count ->
                for (number in 1..count) {
                    val n = show.episodes.size + 1
                    show.episodes += Video(
                        show.id * 1000 + n, "episode", names.getOrElse(n - 1) { "Episode $number" }, show.year + index,
                        show.runtime, show.genres, show.rating, show.libraryId, show.contentRating,
                        "Season ${index + 1}, episode $number of ${show.title}.", emptyList(), show, index + 1, number,
                    )
                }
            }
        }
    }
    val movies: List<Video>
    val videos: Map<Int, Video>
    val featured: String = root.optString("featured")
    val trending: List<String> = root.optJSONArray("trending")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
    val updates: JSONObject = root.getJSONObject("updates")

    init {
        val plots = root.optJSONObject("plots") ?: JSONObject()
        val credits = root.optJSONObject("credits") ?: JSONObject()
        val rows = root.getJSONArray("movies")
        movies = List(rows.length()) { index ->
            val row = rows.getJSONArray(index)
            val id = index + 1
            Video(
                id, "movie", row.getString(0), row.getInt(1), row.getInt(2), row.getString(3), row.getString(4),
                row.getInt(5), row.optString(6).ifEmpty { null }, plots.optString("$id").ifEmpty { null },
                credits(credits.optJSONArray("$id")),
            )
        } + root.getJSONArray("concerts").objects().map { c ->
            Video(
                c.getInt("id"), "concert", c.getString("title"), c.getInt("year"), c.getInt("runtime"),
                c.getString("genres"), c.getString("rating"), c.getInt("library"), null,
                c.optString("plot").ifEmpty { null }, credits(c.optJSONArray("credits")),
            )
        }
        videos = (movies + series.flatMap { it.episodes }).associateBy { it.id }
    }

    fun user(id: Int) = users.first { it.id == id }

    fun seriesById(id: Int) = series.firstOrNull { it.id == id }

    /** Videos and series the person is credited in. */
    fun appearances(person: Person): List<Title> =
        (movies + series).filter { title -> title.credits.any { it.person == person } }

    private fun credits(array: JSONArray?): List<Credit> =
        array?.let { a -> List(a.length()) { a.getJSONArray(it) } }.orEmpty()
            .map { Credit(people.getValue(it.getInt(0)), it.getString(1)) }

    private fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

    private fun JSONArray.ints(): List<Int> = List(length()) { getInt(it) }

    companion object {
        val PROFILE_DEFAULTS = linkedMapOf(
            "library_grid_size" to "medium",
            "library_default_view" to "library",
            "library_default_content" to "all",
            "library_default_sort" to "recent",
            "library_sidebar_mode" to "libraries",
        )
    }
}
