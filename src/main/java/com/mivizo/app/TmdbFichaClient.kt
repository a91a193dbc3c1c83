package com.mivizo.app

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.mivizo.core.CatalogItem
import com.mivizo.core.ContentKind
import com.mivizo.feature.catalog.CastMember
import com.mivizo.feature.catalog.HomeRows
import com.mivizo.feature.catalog.TmdbFicha
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Cliente de la ficha TMDB (elenco + sinopsis TMDB) servida por la propia web.
 *
 * La respuesta trae el elenco con la foto de cada actor ya resuelta como URL `https://`; un actor
 * sin foto válida llega con la foto a null.
 *
 * Timeouts cortos, sin reintentar, y con caché en memoria por título+año, positivo o negativo.
 * OkHttpClient propio, no el compartido.
 */
class TmdbFichaClient(
    private val baseUrl: String = Endpoints.of("ficha", "https://ficha-api.example/api/ficha"),
) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    /** Caché en memoria por título+año; el `null` guarda también el fallo (no rebotar siempre). */
    private val memory = object : LinkedHashMap<String, TmdbFicha?>(64, 0.75f, true) {
        // With access order on, this evicts the least recently read entry once more than 60 titles
        // are held.
        override fun removeEldestEntry(eldest: Map.Entry<String, TmdbFicha?>?) = size > 60
    }

    /** Ficha de la película/serie del ítem, o null sin éxito (tipo no soportado, 404, error, offline). */
    suspend fun ficha(item: CatalogItem): TmdbFicha? = withContext(Dispatchers.IO) {
        val kind = when (item.kind) {
            ContentKind.MOVIE -> "movie"
            ContentKind.SERIES -> "tv"
            else -> return@withContext null
        }
        val title = HomeRows.displayTitle(item.title)
        // The year prefers the item's own field (first four characters); otherwise it takes a
        // "(19xx)" or "(20xx)" found in the raw title. If both fail it stays null and the key ends
        // in "null".
        val year = item.year?.take(4)?.toIntOrNull() ?: YEAR.find(item.title)?.value
            ?.trim('(', ')')?.toIntOrNull()
        val key = "$kind|$title|$year"
        // The cache is keyed on kind, title and year, not on the item key, so one cached ficha
        // serves several items; copy() re-stamps it with the caller's itemKey.
        synchronized(memory) { if (memory.containsKey(key)) return@withContext memory[key]?.copy(itemKey = item.key) }

        val url = baseUrl.toHttpUrlOrNull() ?: return@withContext null
        val requestUrl = url.newBuilder().addQueryParameter("kind", kind).addQueryParameter("t", title)
            .apply { if (year != null) addQueryParameter("y", year.toString()) }.build()
        val response = try {
            client.newCall(Request.Builder().url(requestUrl).build()).execute()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return@withContext null // no se cachea: la próxima abertura reintenta
        }
        val ficha = try {
            // A non-2xx answer or an unparseable body caches null, so that title is not asked for
            // again until it is evicted.
            response.use { r -> if (r.isSuccessful) r.body?.string()?.let { parse(it, item.key) } else null }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return@withContext null
        }
        synchronized(memory) { memory[key] = ficha }
        ficha
    }

    companion object {
        private val YEAR = Regex("\\((19|20)\\d\\d\\)")

        fun parse(body: String, itemKey: String): TmdbFicha? = runCatching {
            val root = Gson().fromJson(body, JsonObject::class.java)
            val found = root.get("found")
            // A missing "found", or "found" set to false, yields null rather than an empty ficha.
            if (found == null || !found.asBoolean) return null
            val cast = root.getAsJsonArray("cast")?.mapNotNull { el ->
                val obj = el.asJsonObject
                val name = obj.get("n")?.asString?.trim().orEmpty()
                if (name.isEmpty()) return@mapNotNull null
                val character = obj.get("c")?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()
                val photo = obj.get("p")?.takeUnless { it.isJsonNull }?.asString?.takeIf { it.startsWith("https://") }
                CastMember(name, character, photo)
            }.orEmpty()
            val overview = root.get("overview")?.takeIf { !it.isJsonNull }?.asString?.trim()?.takeIf { it.isNotEmpty() }
            TmdbFicha(itemKey, overview, cast)
        }.getOrNull()
    }
}
