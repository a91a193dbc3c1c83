package com.mivizo.app

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.SystemClock
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Cada caída (o error no fatal que el caller marca para grabar) se vuelve un
 * evento mínimo con contexto útil y SIN secretos: se guarda en el directorio
 * interno y se sube al backend.
 *
 * Privacidad: el CALLER registra sus secretos (host, usuario, clave — las URLs
 * de Xtream llevan credenciales en el path) y [redact] los borra de cualquier
 * string antes de que salgan del teléfono.
 */
object CrashReporter {

    @Volatile private var installed = false

    /** Idempotente: instala el handler default del proceso; las caídas se guardan en disco. */
    fun install(app: Context) {
        // Later calls return early, so the previous handler is captured once and the handler never
        // wraps itself.
        if (installed) return; installed = true
        val ctx = app.applicationContext
        // The prior handler still runs after the event is written, so the platform's normal crash
        // handling proceeds.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try { write(ctx, report(ctx, thread.name, error)) } catch (_: Throwable) {}
            // Aquí no se envía nada: el evento queda en disco y flushPending lo sube.
            previous?.uncaughtException(thread, error)
        }
    }

    /** Sube las caídas guardadas (best effort, en un hilo aparte). */
    fun flushPending(app: Context) {
        val ctx = app.applicationContext
        // The daemon thread never keeps the process alive while an upload is pending.
        Thread({ flush(ctx) }, "sunset-crash-flush").apply { isDaemon = true }.start()
    }

    /**
     * Error NO fatal del caller marcado para grabar: misma estampa que una
     * caída, fatal=false, y se sube en caliente. Tope de [maxPerProcess] por
     * clase de excepción para no inundar el buzón.
     */
    private val nonFatalCount = HashMap<String, Int>()
    fun recordNonFatal(app: Context, error: Throwable, maxPerProcess: Int = 1) {
        synchronized(nonFatalCount) {
            // The limit applies per exception class name. With the default of 1, only the first
            // error of each class is stored in each process.
            val n = nonFatalCount[error.javaClass.name] ?: 0
            if (n >= maxPerProcess) return
            nonFatalCount[error.javaClass.name] = n + 1
        }
        val ctx = app.applicationContext
        try {
            val obj = report(ctx, Thread.currentThread().name, error)
            obj.addProperty("fatal", false)
            write(ctx, obj)
        } catch (_: Throwable) {}
        // This uploads straight away, and also sends any older events still waiting on disk.
        flushPending(ctx)
    }

    /** Migas de pan (≤40) que se pegan al evento. */
    private val crumbs = ArrayDeque<String>()
    fun breadcrumb(text: String) {
        synchronized(crumbs) {
            crumbs.addLast("${clock()} $text")
            // Keeps the newest 40 entries, dropping the oldest first.
            while (crumbs.size > 40) crumbs.removeFirst()
        }
    }

    fun stackOf(error: Throwable, max: Int = 12_000): String {
        val sw = StringWriter(); error.printStackTrace(PrintWriter(sw))
        val s = redact(sw.toString())
        // Redaction runs before truncation, so the cut cannot split a secret and leave part of it
        // unmatched.
        return if (s.length > max) s.substring(0, max) + "\n… (recortado)" else s
    }

    // ── Privacidad ────────────────────────────────────────────────────────

    @Volatile private var secrets: List<String> = emptyList()
    /** Host, usuario, clave — todo lo que NO puede existir en un evento guardado. */
    fun registerSecrets(values: Collection<String>) {
        // Sorting longest first makes a secret that contains another one get replaced whole,
        // before the shorter match can break it up.
        secrets = (secrets + values.filter { it.isNotEmpty() }).distinct()
            .sortedByDescending { it.length }
    }

    private val XTREAM_PATH = Regex("""(?i)(https?://[^/\s]+(?:/[^/\s]+)*?/)(live|movie|series|timeshift|streaming)/[^/\s]+/[^/\s]+""")
    // Rutas relativas (p.ej. en mensajes de error de Media3: parse(/live/user/pass…).
    private val XTREAM_RELATIVE = Regex("""(?i)(^|[\s"'(=,])(/(?:live|movie|series|timeshift|streaming)/)[^/\s]+/[^/\s]+""")
    private val USERINFO = Regex("""://[^/\s@]+@""")
    private val QUERY_SECRETS = Regex("""(?i)\b(username|password|user|pass)=[^&\s"'<>]*""")

    /** Borra host/usuario/clave de cualquier cadena: registrados (tal cual),
     *  segmentos de ruta Xtream, query strings y userinfo de URL. */
    fun redact(text: String): String {
        var out = text
        // Registered literal values go first, then the generic patterns catch anything not
        // registered.
        for (secret in secrets) if (secret.isNotEmpty()) out = out.replace(secret, "***")
        out = QUERY_SECRETS.replace(out, "$1=***")
        out = XTREAM_PATH.replace(out, "$1$2/***/***")
        out = XTREAM_RELATIVE.replace(out, "$1$2***/***")
        // Userinfo runs last, so any credential left before "@" in a URL is hidden.
        out = USERINFO.replace(out, "://***@")
        return out
    }

    /** Redacción para el transporte: parsea el evento, redacta cada valor
     *  string y re-serializa; si no es un objeto JSON, redacta el texto entero. */
    fun redactJson(text: String): String = try {
        val root = JsonParser.parseString(text)
        // Only JSON objects are rebuilt. Other JSON values and unparseable text are redacted as
        // plain text.
        if (root.isJsonObject) redactElement(root).toString() else redact(text)
    } catch (_: Exception) { redact(text) }

    private fun redactElement(element: JsonElement): JsonElement = when {
        element.isJsonObject -> JsonObject().also { out ->
            for ((k, v) in element.asJsonObject.entrySet()) out.add(k, redactElement(v))
        }
        element.isJsonArray -> JsonArray().also { out ->
            for (v in element.asJsonArray) out.add(redactElement(v))
        }
        // Only string values are redacted. Keys, numbers and booleans are copied unchanged.
        element.isJsonPrimitive && element.asJsonPrimitive.isString ->
            JsonPrimitive(redact(element.asString))
        else -> element
    }

    // ── Evento ────────────────────────────────────────────────────────────

    private fun report(ctx: Context, thread: String, error: Throwable): JsonObject =
        JsonObject().apply {
            addProperty("version", "0.9.5-preview")
            addProperty("versionCode", 40)
            addProperty("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            addProperty("android", "${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})")
            // This is true only when the UI mode type is television.
            addProperty("tv", (ctx.resources.configuration.uiMode and
                android.content.res.Configuration.UI_MODE_TYPE_MASK) ==
                android.content.res.Configuration.UI_MODE_TYPE_TELEVISION)
            addProperty("install", installId(ctx))
            addProperty("thread", thread)
            addProperty("exception", redact("${error.javaClass.name}: ${error.message ?: ""}"))
            addProperty("stack", stackOf(error))
            addProperty("uptimeSec", SystemClock.elapsedRealtime() / 1000)
            addProperty("deviceTime", clock())
            addProperty("locale", java.util.Locale.getDefault().toLanguageTag())
            try {
                val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val mi = ActivityManager.MemoryInfo(); am.getMemoryInfo(mi)
                // Converts bytes to MiB with integer division.
                addProperty("memAvailMb", mi.availMem / 1_048_576)
                addProperty("memTotalMb", mi.totalMem / 1_048_576)
                addProperty("lowMemory", mi.lowMemory)
            } catch (_: Throwable) {}
            val crumbsArr = JsonArray()
            synchronized(crumbs) { crumbs.forEach { crumbsArr.add(redact(it)) } }
            add("breadcrumbs", crumbsArr)
        }

    private fun write(ctx: Context, json: JsonObject) {
        val dir = File(ctx.filesDir, "crashes").apply { mkdirs() }
        // The name is epoch milliseconds, so sorting by name orders events by time.
        File(dir, "${System.currentTimeMillis()}.json").writeText(json.toString())
    }

    /** Sube los eventos guardados. Borra lo enviado o lo que el backend
     *  rechaza (400/413); reintenta el resto. */
    @Synchronized
    private fun flush(ctx: Context) {
        val url = Endpoints.of("crash", "https://crash-reports.example/api/crash")
        val files = File(ctx.filesDir, "crashes").listFiles { f -> f.name.endsWith(".json") }
            ?.sortedBy { it.name } ?: return
        // Tope defensivo: un proceso que cae en bucle no inunda el disco.
        files.dropLast(10).forEach { it.delete() }
        if (url.isBlank()) return

        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
        // Each file is handled independently, so one failure does not stop the rest.
        files.takeLast(10).forEach { f ->
            val sent = runCatching {
                val body = redactJson(f.readText())
                    .toRequestBody("application/json; charset=utf-8".toMediaType())
                client.newCall(Request.Builder().url(url).post(body).build())
                    .execute().use { it.isSuccessful || it.code == 400 || it.code == 413 }
            }.getOrDefault(false)
            if (sent) f.delete()
        }
    }

    private fun installId(ctx: Context): String {
        val prefs = ctx.getSharedPreferences("sunset_crash", Context.MODE_PRIVATE)
        return prefs.getString("install", null) ?: run {
            // The first 8 characters of a random UUID are persisted, and later events reuse the
            // same value.
            val fresh = UUID.randomUUID().toString().take(8)
            prefs.edit().putString("install", fresh).apply(); fresh
        }
    }

    private fun clock(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
}
