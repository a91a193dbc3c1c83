package com.mivizo.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.mivizo.catalog.R
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Qué pedirle al usuario (ver [UpdatePolicy]). */
enum class UpdateKind { NONE, OPTIONAL, MANDATORY }

/**
 * Auto-update: lee el manifiesto firmado, lo ofrece según [UpdatePolicy], descarga el APK
 * comprobando tamaño y sha256, y se lo pasa al instalador del sistema.
 */
class AppUpdater(context: Context) {
    /**
     * The application context is kept so the updater never holds on to an activity.
     */
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("sunset_update", Context.MODE_PRIVATE)
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val mutableState = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = mutableState.asStateFlow()

    /** Consulta el manifiesto; sin red, sin firma válida o al día, no ofrece nada. */
    suspend fun check() {
        val url = Endpoints.of("update", "https://updates.example/api/manifest")
        // Network and parsing run on IO. Any failure other than cancellation yields null, and then
        // nothing is offered.
        val info = withContext(Dispatchers.IO) {
            try {
                val body = client.newCall(Request.Builder().url(url).build()).execute()
                    .use { if (it.isSuccessful) it.body?.string() else null }
                // Solo el payload cuya firma verifica la clave que trae la app se lee.
                body?.let { SignedUpdateManifest.verifiedPayload(it, PUBLIC_KEY) }
                    // http solo vale si el propio manifiesto llega por http (un stand-in local).
                    ?.let { UpdateInfo.parse(it, allowHttp = url.startsWith("http://")) }
            } catch (e: CancellationException) {
                // Rethrown first so the catch-all below cannot turn a cancelled check into "no
                // update".
                throw e
            } catch (e: Exception) {
                null
            }
        }
        // With no snooze stored, both the deadline and the snoozed code read as 0.
        val kind = UpdatePolicy.decide(
            info, installedCode(), System.currentTimeMillis(),
            prefs.getLong("snoozed_until", 0L), prefs.getInt("snoozed_code", 0),
        )
        // State changes only when there is something to offer; otherwise the current state is left
        // as it is.
        if (info != null && kind != UpdateKind.NONE) {
            mutableState.value = UpdateState.Available(info, kind == UpdateKind.MANDATORY)
        }
    }

    /** Descarga con progreso; el archivo solo queda listo si su tamaño y sha256 son los del manifiesto. */
    suspend fun download() {
        val info = state.value.info ?: return
        val mandatory = state.value.mandatory
        // Checked before any byte is written, so a full disk fails early with a readable message.
        if (app.cacheDir.usableSpace < info.sizeBytes) {
            mutableState.value = UpdateState.Failed(info, mandatory, app.getString(R.string.update_no_space))
            return
        }
        mutableState.value = UpdateState.Downloading(info, mandatory, 0f)
        // The name depends only on the version code, so downloading the same version again
        // overwrites the same file.
        val file = File(File(app.cacheDir, "updates").apply { mkdirs() }, "sunset-${info.versionCode}.apk")
        mutableState.value = try {
            withContext(Dispatchers.IO) { fetch(info, mandatory, file) }
            UpdateState.Ready(info, mandatory, file, needsPermission())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A partial or mismatched file is removed, so Ready only ever points at a file that
            // passed both checks.
            file.delete()
            UpdateState.Failed(info, mandatory, e.message ?: e.javaClass.simpleName)
        }
    }

    private fun fetch(info: UpdateInfo, mandatory: Boolean, file: File) {
        client.newCall(Request.Builder().url(info.url).build()).execute().use { response ->
            if (!response.isSuccessful) error("HTTP ${response.code}")
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            response.body!!.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        total += n
                        // Aborts as soon as the body exceeds the declared size, so the file never
                        // grows past sizeBytes.
                        if (total > info.sizeBytes) error("tamaño incorrecto")
                        digest.update(buffer, 0, n)
                        output.write(buffer, 0, n)
                        // Progress is a fraction, e.g. 32 MiB read of 64 MiB gives 0.5.
                        mutableState.value = UpdateState.Downloading(info, mandatory, total.toFloat() / info.sizeBytes)
                    }
                }
            }
            // A body shorter than declared ends the loop normally and is caught here.
            if (total != info.sizeBytes) error("tamaño incorrecto")
            // The digest is compared as lowercase hex, so the manifest's sha256 must be written
            // the same way.
            if (digest.digest().joinToString("") { "%02x".format(it) } != info.sha256) error("sha256 incorrecto")
        }
    }

    /** Pasa el APK al instalador del sistema o, sin permiso, abre el ajuste que lo da. */
    fun install(activity: Activity) {
        val ready = state.value as? UpdateState.Ready ?: return
        // After the settings screen the user comes back and refreshPermission updates the flag;
        // nothing is installed on this call.
        if (ready.needsPermission) {
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
            )
            return
        }
        // The authority is the package name plus ".updates" and must match the declared
        // FileProvider.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", ready.file)
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    /** "Más tarde": una obligatoria no se pospone. */
    fun snooze() {
        val current = state.value
        val info = current.info ?: return
        // A mandatory update is never snoozed and its state stays as it is.
        if (current.mandatory) return
        // The offered version code is stored with the deadline and passed to UpdatePolicy.decide
        // on the next check.
        prefs.edit()
            .putLong("snoozed_until", System.currentTimeMillis() + SNOOZE_MS)
            .putInt("snoozed_code", info.versionCode)
            .apply()
        mutableState.value = UpdateState.Idle
    }

    /** Tras un fallo, vuelve a ofrecer la descarga. */
    fun retry() {
        val failed = state.value as? UpdateState.Failed ?: return
        mutableState.value = UpdateState.Available(failed.info, failed.mandatory)
    }

    /** Al volver de los ajustes, relee si ya se puede instalar. */
    fun refreshPermission() {
        mutableState.update { if (it is UpdateState.Ready) it.copy(needsPermission = needsPermission()) else it }
    }

    /**
     * Below Android O there is no per-app install permission, so it is never needed there.
     */
    private fun needsPermission(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !app.packageManager.canRequestPackageInstalls()

    @Suppress("DEPRECATION")
    private fun installedCode(): Int = try {
        // Uses the deprecated int versionCode; any lookup failure counts as installed code 0.
        app.packageManager.getPackageInfo(app.packageName, 0).versionCode
    } catch (e: Exception) {
        0
    }

    companion object {
        /**
         * 24 hours, 86,400,000 ms.
         */
        private const val SNOOZE_MS = 24L * 60 * 60 * 1000

        /** Clave pública (X.509 SubjectPublicKeyInfo, EC P-256) con la que se firma el manifiesto. */
        const val PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEOOT97xy+qeA+aYKgxHNHngZgnAu552GdOx2glp8kXBBD3Qk5Mi8AVWskVkahJMg0vIXk1sN+BmOZxHPGkX72vw=="
    }
}
