package com.mivizo.app

/**
 * Matriz de decisión del auto-update: QUÉ pedirle al usuario dado el update publicado.
 * Función pura → testeable sin red ni UI.
 *
 *   obligatoria (installed < minVersionCode)        : MANDATORY, ignora el snooze.
 *   opcional    (minVersionCode <= installed < latest) : OPTIONAL, salvo snooze vigente de esa versión.
 *   al día      (installed >= latest)               : nada.
 */
object UpdatePolicy {
    fun decide(
        info: UpdateInfo?,
        installedCode: Int,
        now: Long,
        snoozedUntil: Long,
        snoozedCode: Int,
    ): UpdateKind = when {
        // NONE comes first, so a snooze or minVersionCode never matters once the installed version
        // is current.
        info == null || installedCode >= info.versionCode -> UpdateKind.NONE
        installedCode < info.minVersionCode -> UpdateKind.MANDATORY
        // A snooze applies only to the version it was set for; a newer publication prompts again.
        snoozedCode == info.versionCode && now < snoozedUntil -> UpdateKind.NONE
        else -> UpdateKind.OPTIONAL
    }
}
