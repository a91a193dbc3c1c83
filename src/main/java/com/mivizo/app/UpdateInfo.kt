package com.mivizo.app

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/** Contrato del JSON del manifiesto de actualización. */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val sha256: String,
    val sizeBytes: Long,
    val minVersionCode: Int,
    val notes: String,
) {
    companion object {
        /**
         * Parse defensivo: el manifiesto es entrada de red, así que si falta o es inválido
         * versionCode, url, sha256 o sizeBytes, el resultado es null.
         * La URL debe ser https, salvo que allowHttp permita también http.
         */
        fun parse(json: String, allowHttp: Boolean): UpdateInfo? = try {
            val o = Gson().fromJson(json, JsonObject::class.java)
            val code = o.prim("versionCode")?.asInt
            val url = o.prim("url")?.asString
            val urlOk = url != null && (url.startsWith("https://") ||
                (allowHttp && url.startsWith("http://")))
            // Lowercased before matching, so an uppercase hex digest is accepted and stored in
            // lowercase.
            val sha = o.prim("sha256")?.asString?.lowercase()?.takeIf { SHA256.matches(it) }
            // Tamaño válido: de 1 byte a 200 MB.
            val size = o.prim("sizeBytes")?.asLong ?: 0L
            // A missing sizeBytes defaults to 0 and is rejected; the upper bound is 209715200
            // bytes.
            if (code == null || url == null || !urlOk || sha == null || size !in 1..200L * 1024 * 1024) {
                null
            } else {
                UpdateInfo(
                    versionCode = code,
                    versionName = o.prim("versionName")?.asString ?: "$code",
                    url = url,
                    sha256 = sha,
                    sizeBytes = size,
                    minVersionCode = o.prim("minVersionCode")?.asInt ?: 0,
                    notes = o.prim("notes")?.asString ?: "",
                )
            }
        } catch (_: Exception) {
            // Malformed JSON or a wrong-typed primitive ends here as null.
            null
        }

        /**
         * Only primitives are read, so an object or array in a field counts as missing instead of
         * throwing.
         */
        private fun JsonObject.prim(key: String): JsonPrimitive? =
            get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive

        private val SHA256 = Regex("[0-9a-f]{64}")
    }
}
