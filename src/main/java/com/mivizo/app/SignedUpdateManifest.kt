/*
 * Checks an update manifest's ECDSA signature and returns the signed payload as UTF-8 text only
 * when the check passes. The JSON holds base64 signedPayload and signature fields, and publicKey
 * turns a base64 X.509 key into an EC PublicKey for the verifier. Any parse, decode or crypto
 * failure returns null instead of throwing.
 */
package com.mivizo.app

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlin.text.Charsets
import okio.ByteString.Companion.decodeBase64

object SignedUpdateManifest {
    fun verifiedPayload(manifestJson: String, publicKeyBase64: String): String? = try {
        val root = Gson().fromJson(manifestJson, JsonObject::class.java) ?: return null
        // A missing field, a non-primitive value or undecodable base64 returns null before any key
        // is built.
        val payload = root["signedPayload"]?.takeIf { it.isJsonPrimitive }?.asString
            ?.let { it.decodeBase64()?.toByteArray() } ?: return null
        val signature = root["signature"]?.takeIf { it.isJsonPrimitive }?.asString
            ?.let { it.decodeBase64()?.toByteArray() } ?: return null
        val key = publicKey(publicKeyBase64) ?: return null
        // The check covers exactly the decoded payload bytes, and those same bytes are what gets
        // returned.
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(key)
            update(payload)
        }
        if (verifier.verify(signature)) payload.toString(Charsets.UTF_8) else null
    } catch (e: Exception) {
        null
    }

    fun publicKey(base64: String): PublicKey? = base64.decodeBase64()
        ?.toByteArray()
        ?.let {
            try {
                KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(it))
            } catch (e: Exception) {
                null
            }
        }
}
