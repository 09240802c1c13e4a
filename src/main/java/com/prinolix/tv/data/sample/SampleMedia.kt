/*
 * Supplies fixed, in-memory catalog data for a TV browsing screen: one featured item, three rows
 * of media and two profiles. Every entry is built from literal values when the singleton is first
 * accessed, with no loading or mutation, so callers read the same lists each time. Plain film rows
 * go through the private movie helper, which fills the fields those rows leave out. The featured
 * item and resume row build MediaItem directly so they can set extras such as progress and episode
 * codes. Artwork is given as color lists rather than images.
 */
package com.prinolix.tv.data.sample

import androidx.compose.ui.graphics.Color
import com.prinolix.tv.model.MediaItem
import com.prinolix.tv.model.MediaType
import com.prinolix.tv.model.ProfileSummary

/**
 * Because this is a Kotlin object, its vals are created once, on first access, and shared by every
 * caller. They are read-only lists, and nothing here reassigns them.
 */
object SampleMedia {
    /**
     * The featured item sets every descriptive field by hand, including a three-stop palette. Each
     * Color literal is a 32-bit ARGB value, and the leading FF makes it fully opaque. Its id
     * differs from the similar topRated entry, so the two stay distinct when matched by id.
     */
    val hero = MediaItem(
        id = "hero-bryan-adams",
        title = "BRYAN ADAMS IN CONCERT",
        eyebrow = "Great Performances",
        type = MediaType.Concert,
        year = "2015",
        duration = "1h 40m",
        quality = "1080p",
        rating = "IMDb 10.0",
        synopsis = "A peak live performance with chart-topping hits, rich stage lighting, and a crowd-first concert mix built for the big screen.",
        genres = listOf("Music", "Concert", "Highly Rated"),
        artwork = listOf(Color(0xFF12355C), Color(0xFF1A1647), Color(0xFF020711)),
    )

    /**
     * The resume row is listed in display order. progress is a fraction from 0 to 1, and
     * progressLabel is a separate literal, so changing one does not update the other; the third
     * entry pairs 0f with a text label. Two entries share a title but differ in id and
     * seasonEpisode. seasonEpisode is set only on Episode items; the Movie entry omits it and
     * falls back to the MediaItem default.
     */
    val continueWatching = listOf(
        MediaItem(
            id = "continue-10-things",
            title = "10 Things I Hate About You",
            eyebrow = "Resume Pilot",
            type = MediaType.Episode,
            year = "2010",
            duration = "22m",
            quality = "720p",
            rating = "IMDb 6.8",
            synopsis = "A sharp high-school comedy episode with a little chaos and a lot of momentum.",
            genres = listOf("Comedy", "TV"),
            artwork = listOf(Color(0xFF5A2F24), Color(0xFF233E64), Color(0xFF07111F)),
            progress = 0.68f,
            progressLabel = "14m left",
            seasonEpisode = "S01E01",
        ),
        MediaItem(
            id = "continue-coco",
            title = "Coco",
            eyebrow = "Resume 00:53:17",
            type = MediaType.Movie,
            year = "2017",
            duration = "1h 45m",
            quality = "SD",
            rating = "IMDb 8.4",
            synopsis = "A colorful family adventure with music, memory, and an enormous heart.",
            genres = listOf("Animation", "Family"),
            artwork = listOf(Color(0xFFE45B46), Color(0xFF6B2DB9), Color(0xFF0B2444)),
            progress = 0.52f,
            progressLabel = "51m left",
        ),
        MediaItem(
            id = "continue-next-up",
            title = "10 Things I Hate About You",
            eyebrow = "Next up: S01E02",
            type = MediaType.Episode,
            year = "2010",
            duration = "22m",
            quality = "720p",
            rating = "IMDb 6.8",
            synopsis = "The next episode is queued and ready from the home row.",
            genres = listOf("Comedy", "TV"),
            artwork = listOf(Color(0xFF8FCBFF), Color(0xFF203A64), Color(0xFF07111F)),
            progress = 0f,
            progressLabel = "Next episode",
            seasonEpisode = "S01E02",
        ),
    )

    /**
     * These six items are built through movie, so each one gets its year as eyebrow, the Movie
     * type, the shared synopsis and one generic genre, and leaves progress unset.
     */
    val recentlyAdded = listOf(
        movie(
            id = "christmas-sleeps",
            title = "5 More Sleeps 'til Christmas",
            year = "2021",
            runtime = "21m",
            quality = "1080p",
            rating = "IMDb 6.2",
            colors = listOf(Color(0xFF244F7A), Color(0xFFB84E4D), Color(0xFF07111F)),
        ),
        movie(
            id = "bad-moms",
            title = "A Bad Moms Christmas",
            year = "2017",
            runtime = "1h 44m",
            quality = "720p",
            rating = "IMDb 5.6",
            colors = listOf(Color(0xFFB65B73), Color(0xFF334D7E), Color(0xFF07111F)),
        ),
        movie(
            id = "charlie-brown",
            title = "A Charlie Brown Christmas",
            year = "1965",
            runtime = "25m",
            quality = "1080p",
            rating = "IMDb 8.3",
            colors = listOf(Color(0xFF335F8C), Color(0xFF234069), Color(0xFF101A2A)),
        ),
        movie(
            id = "child-christmas",
            title = "A Child's Christmases in Wales",
            year = "2009",
            runtime = "59m",
            quality = "720p",
            rating = "IMDb 7.3",
            colors = listOf(Color(0xFFBFB9A7), Color(0xFF704A5F), Color(0xFF07111F)),
        ),
        movie(
            id = "angel-match",
            title = "A Christmas Angel Match",
            year = "2025",
            runtime = "1h 24m",
            quality = "1080p",
            rating = "IMDb 6.2",
            colors = listOf(Color(0xFFA7D8F7), Color(0xFF44648E), Color(0xFF07111F)),
        ),
        movie(
            id = "christmas-carol",
            title = "A Christmas Carol",
            year = "1984",
            runtime = "1h 40m",
            quality = "720p",
            rating = "IMDb 7.8",
            colors = listOf(Color(0xFF3E4F60), Color(0xFF7C6750), Color(0xFF07111F)),
        ),
    )

    /**
     * Every entry carries the same rating text. Because ratings are display strings, this row
     * keeps the order written here rather than a numeric sort.
     */
    val topRated = listOf(
        movie(
            id = "bryan-adams",
            title = "Bryan Adams In Concert",
            year = "2015",
            runtime = "1h 40m",
            quality = "720p",
            rating = "IMDb 10.0",
            colors = listOf(Color(0xFFD9D9D9), Color(0xFF6B0E1D), Color(0xFF08111F)),
        ),
        movie(
            id = "tiesto",
            title = "Tiesto: Live at Tomorrowland",
            year = "2015",
            runtime = "2h 40m",
            quality = "1080p",
            rating = "IMDb 10.0",
            colors = listOf(Color(0xFF292933), Color(0xFFD5D734), Color(0xFF07111F)),
        ),
        movie(
            id = "ub40",
            title = "UB40: Homegrown In Holland Live",
            year = "2004",
            runtime = "2h 40m",
            quality = "720p",
            rating = "IMDb 10.0",
            colors = listOf(Color(0xFF1B86D0), Color(0xFFCB3AAE), Color(0xFF07111F)),
        ),
        movie(
            id = "mon-oncle",
            title = "Mon oncle",
            year = "2017",
            runtime = "2m",
            quality = "720p",
            rating = "IMDb 10.0",
            colors = listOf(Color(0xFF0D1C2E), Color(0xFF102B44), Color(0xFF020711)),
        ),
        movie(
            id = "focus-t25",
            title = "Focus T25: Gamma - Extreme Circuit",
            year = "2013",
            runtime = "29m",
            quality = "SD",
            rating = "IMDb 10.0",
            colors = listOf(Color(0xFFFFC928), Color(0xFFC44338), Color(0xFF07111F)),
        ),
        movie(
            id = "gray-matter",
            title = "Gray Matter",
            year = "2017",
            runtime = "36m",
            quality = "720p",
            rating = "IMDb 10.0",
            colors = listOf(Color(0xFF21344F), Color(0xFF0B1827), Color(0xFF020711)),
        ),
    )

    /**
     * ProfileSummary is built positionally from three strings and a two-color list, so the
     * argument order must match its constructor.
     */
    val profiles = listOf(
        ProfileSummary("profile-main", "Main", "M", listOf(Color(0xFF2F8CFF), Color(0xFF7439FF))),
        ProfileSummary("profile-kids", "Kids", "K", listOf(Color(0xFF36D6A8), Color(0xFF2F8CFF))),
    )

    /**
     * This is the shortcut for catalog rows: duration takes the runtime argument, eyebrow repeats
     * the year, and synopsis and genres are fixed. For example, the six recentlyAdded calls yield
     * six items that differ only in id, title, year, runtime, quality, rating and colors.
     */
    private fun movie(
        id: String,
        title: String,
        year: String,
        runtime: String,
        quality: String,
        rating: String,
        colors: List<Color>,
    ) = MediaItem(
        id = id,
        title = title,
        eyebrow = year,
        type = MediaType.Movie,
        year = year,
        duration = runtime,
        quality = quality,
        rating = rating,
        synopsis = "A polished sample item for the Android TV browsing shell.",
        genres = listOf("Movie"),
        artwork = colors,
    )
}
