/*
 * Checks the Xtream parsing and address rules directly, with JSON given as strings through
 * StringReader and a fixed clock. XtreamJson turns login, catalog, details, guide and rejection
 * bodies into app types or a ProviderFailure. XtreamUrls builds API, playback and trailer
 * addresses from ProviderCredentials. ServerUrlInput cleans a typed server address, and
 * MetadataSanitizer drops links it will not keep. Only the fixed now and the credentials are
 * shared between tests.
 */
package com.mivizo.data.provider

import com.mivizo.core.CatalogItem
import com.mivizo.core.ContentKind
import com.mivizo.core.ProviderCredentials
import com.mivizo.core.ProviderFailure
import com.mivizo.core.ServerUrlInput
import java.io.StringReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class XtreamRulesTest {
    /**
     * Fixed epoch seconds passed to login, so the expiry checks do not depend on the real clock.
     */
    private val now = 1_700_000_000L
    private val creds = ProviderCredentials("http://h.tv:8080/", "u", "p")

    private fun login(json: String) = XtreamJson.login(StringReader(json), now)

    /**
     * Not suspend: these rules run synchronously. block returns Any? so it can wrap calls that
     * produce a value.
     */
    private inline fun <reified T : ProviderFailure> refused(block: () -> Any?) {
        try {
            block()
            fail("expected ${T::class.simpleName}")
        } catch (failure: ProviderFailure) {
            assertTrue("got $failure", failure is T)
        }
    }

    @Test
    fun loginInfoAndItsRejections() {
        // Numbers arrive as strings (exp_date, max_connections, active_cons) and are parsed.
        val info = login("""{"user_info":{"auth":1,"status":"Active","exp_date":"${now + 60}","max_connections":"2","active_cons":"0",
            "allowed_output_formats":["m3u8","ts"]},"server_info":{"timezone":"UTC"}}""")
        assertEquals(now + 60, info.expiresAtSeconds)
        assertEquals(listOf("m3u8", "ts"), info.outputFormats)
        assertEquals(2 to 0, info.maxConnections to info.activeConnections)
        // exp_date 0 means no expiry and reads back as null.
        assertNull(login("""{"user_info":{"auth":1,"status":"Active","exp_date":"0","max_connections":"0"}}""").expiresAtSeconds)
        refused<ProviderFailure.Unauthorized> { login("""{"user_info":{"auth":0}}""") }
        // A Banned status is refused even with auth 1.
        refused<ProviderFailure.Unauthorized> { login("""{"user_info":{"auth":1,"status":"Banned"}}""") }
        // Both an Expired status and an exp_date equal to now give Expired, so the line expires at
        // that exact second.
        refused<ProviderFailure.Expired> { login("""{"user_info":{"auth":1,"status":"Expired"}}""") }
        refused<ProviderFailure.Expired> { login("""{"user_info":{"auth":1,"status":"Active","exp_date":"$now"}}""") }
        // Missing auth, or a body that is not an object, counts as a malformed response rather
        // than a rejection.
        refused<ProviderFailure.InvalidResponse> { login("""{"user_info":{}}""") }
        refused<ProviderFailure.InvalidResponse> { login("[]") }

        // rejection reads an error body: an Expired status, a connection-limit message, or text
        // that is not JSON, such as HTML.
        assertTrue(XtreamJson.rejection(StringReader("""{"user_info":{"status":"Expired"}}""")) is ProviderFailure.Expired)
        assertTrue(XtreamJson.rejection(StringReader("""{"message":"Maximum connections exceeded"}""")) is ProviderFailure.LimitReached)
        assertTrue(XtreamJson.rejection(StringReader("<html>")) is ProviderFailure.Unauthorized)
    }

    @Test
    fun catalogItemsDetailsAndGuide() {
        // The list mixes a valid movie, a bare number, an object with no id and a series_id entry;
        // only objects with an id become items.
        val items = XtreamJson.catalogSequence(
            StringReader("""[{"stream_id":7,"name":"A","category_id":"3","rating_5based":"3,5","container_extension":"MKV"},1,
                {"name":"no id"},{"series_id":"9","name":"S","cover":"http://i/c.png","info":{"duration":"1:02:03"}}]"""),
            ContentKind.MOVIE,
        ).toList()
        assertEquals(listOf("7", "9"), items.map { it.id })
        // rating_5based has a comma decimal: 3,5 on the 5 scale doubles to 7.0.
        assertEquals(7.0, items[0].rating!!, 0.0)
        // info.duration 1:02:03 is 3600 + 120 + 3 = 3723 seconds.
        assertEquals(3723L, items[1].durationSeconds)
        assertEquals("http://i/c.png", items[1].imageUrl)
        // Text after the array is refused even though the sequence is lazy, because toList reads
        // it to the end.
        refused<ProviderFailure.InvalidResponse> { XtreamJson.catalogSequence(StringReader("[] x"), ContentKind.LIVE).toList() }
        // An object where the category array belongs is refused.
        refused<ProviderFailure.InvalidResponse> { XtreamJson.categories(StringReader("""{"user_info":{}}"""), ContentKind.LIVE) }

        val series = CatalogItem("9", "S", ContentKind.SERIES, "20")
        // Seasons arrive as object keys out of order, episodes within a season too, and one
        // episode has no id.
        val details = XtreamJson.details(
            StringReader("""{"info":{"plot":"P"},"episodes":{"2":[{"id":"92","episode_num":1,"title":"S - S02E01 - B"}],
                "1":[{"id":"12","episode_num":2,"title":"x"},{"id":"11","episode_num":1,"title":"y"},{"episode_num":3}]}}"""),
            series,
        )
        assertEquals("P", details.item.plot)
        // Sorted by season, then episode number; the episode without an id is dropped.
        assertEquals(listOf("11", "12", "92"), details.episodes.map { it.item.id })
        assertEquals(ContentKind.EPISODE, details.episodes[0].item.kind)

        val epg = XtreamJson.epg(StringReader("""{"epg_listings":[{"title":"RsO6dGJvbA==","description":"News","start_timestamp":"10","stop_timestamp":"20"}]}"""))
        // The title comes back as readable text, while the plain description is kept as given.
        assertEquals("Fútbol", epg[0].title)
        assertEquals("News", epg[0].description)
        // Start and stop arrive as strings and are parsed to seconds.
        assertEquals(10L to 20L, epg[0].startSeconds to epg[0].endSeconds)
    }

    @Test
    fun urlsForTheApiPlaybackAndTrailers() {
        // base keeps the path and ends it with a slash.
        assertEquals("http://h.tv:8080/sub/", XtreamUrls.base("http://h.tv:8080/sub").toString())
        // Server URLs with user info or a query string are refused.
        refused<ProviderFailure.InvalidResponse> { XtreamUrls.base("http://a:b@h.tv") }
        refused<ProviderFailure.InvalidResponse> { XtreamUrls.base("http://h.tv/?x=1") }
        // The API URL is player_api.php at the base, with username, password and action first,
        // then the extra parameters.
        assertEquals(
            "http://h.tv:8080/player_api.php?username=u&password=p&action=get_vod_info&vod_id=5",
            XtreamUrls.api(creds, "get_vod_info", mapOf("vod_id" to "5")).toString(),
        )
        val live = CatalogItem("5", "L", ContentKind.LIVE)
        // Live with no listed formats falls back to .ts, with m3u8 allowed it uses .m3u8, and a
        // list holding only rtmp is refused.
        assertEquals("http://h.tv:8080/live/u/p/5.ts", XtreamUrls.playback(creds, live, emptyList()))
        assertEquals("http://h.tv:8080/live/u/p/5.m3u8", XtreamUrls.playback(creds, live, listOf("m3u8")))
        refused<ProviderFailure.InvalidResponse> { XtreamUrls.playback(creds, live, listOf("rtmp")) }
        val episode = CatalogItem("6", "E", ContentKind.EPISODE, extension = "MKV")
        // Episodes ignore the output formats and use their own extension, lower-cased, under
        // /series/.
        assertEquals("http://h.tv:8080/series/u/p/6.mkv", XtreamUrls.playback(creds, episode, listOf("ts")))
        // An extension carrying a query is refused rather than placed in the path.
        refused<ProviderFailure.InvalidResponse> { XtreamUrls.playback(creds, episode.copy(extension = "mp4?x=1"), emptyList()) }
        // A SERIES item has no stream of its own, so playback reports NotFound.
        refused<ProviderFailure.NotFound> { XtreamUrls.playback(creds, episode.copy(kind = ContentKind.SERIES), emptyList()) }

        val watch = "https://www.youtube.com/watch?v=dQw4w9WgXcQ"
        // A bare id, a youtu.be link and a mobile embed link all become the same watch URL.
        assertEquals(watch, XtreamUrls.youtubeTrailer("dQw4w9WgXcQ"))
        assertEquals(watch, XtreamUrls.youtubeTrailer("https://youtu.be/dQw4w9WgXcQ"))
        assertEquals(watch, XtreamUrls.youtubeTrailer("https://m.youtube.com/embed/dQw4w9WgXcQ"))
        // A plain http link and other hosts give null.
        assertNull(XtreamUrls.youtubeTrailer("http://youtu.be/dQw4w9WgXcQ"))
        assertNull(XtreamUrls.youtubeTrailer("https://evil.com/watch?v=dQw4w9WgXcQ"))
    }

    @Test
    fun typedServerAddresses() {
        assertEquals("http://iptv.tv:8080", ServerUrlInput.normalize(" IPTV.tv:8080/player_api.php "))
        // An upper-case HTTPS scheme is kept as https, along with the path, minus the trailing
        // slash.
        assertEquals("https://h.tv/panel", ServerUrlInput.normalize("HTTPS://h.tv/panel/"))
        assertEquals("http://10.0.0.2", ServerUrlInput.normalize("10.0.0.2/"))
        // Refused: empty text, a space, user info, a query, port 0 or 99999, an empty path
        // segment, ftp and a leading hyphen. Each input doubles as the assertion message.
        listOf("", "bad host", "u@h.tv", "h.tv?x=1", "h.tv:0", "h.tv:99999", "h.tv//x", "ftp://h.tv", "-h.tv")
            .forEach { assertNull(it, ServerUrlInput.normalize(it)) }
    }

    @Test
    fun sanitizerDropsLinksCarryingCredentialsOrOtherSchemes() {
        val item = CatalogItem(
            "1", "T", ContentKind.MOVIE,
            imageUrl = "http://h.tv/images/u/p/1.png", backdropUrl = "javascript:alert(1)", trailerUrl = "https://y/t",
        )
        // The image URL holds the user and password as path segments and is dropped, the
        // javascript link is dropped, and the https trailer is kept.
        val clean = MetadataSanitizer.item(item, creds)
        assertEquals(listOf(null, null, "https://y/t"), listOf(clean.imageUrl, clean.backdropUrl, clean.trailerUrl))
    }
}
