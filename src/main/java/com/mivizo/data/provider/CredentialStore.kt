package com.mivizo.data.provider

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mivizo.core.Account
import java.io.File

/** The saved accounts, kept as one JSON file in no-backup storage and always read and written whole. */
class CredentialStore(context: Context) {
    private val file = File(context.noBackupFilesDir, "sunset-accounts.json")
    private val gson = Gson()

    fun read(): List<Account> {
        // No file yet means no saved accounts.
        if (!file.exists()) return emptyList()
        // An empty or "null" file makes Gson return null, which becomes an empty list.
        return gson.fromJson<List<Account>>(file.readText(), object : TypeToken<List<Account>>() {}.type).orEmpty()
    }

    fun write(accounts: List<Account>) {
        // Replaces the whole file on every write; callers pass the complete list.
        file.writeText(gson.toJson(accounts))
    }
}
