package com.mivizo.app

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per process for this file name; another store on the same file
 * would conflict.
 */
internal val Context.settingsStore: DataStore<Preferences> by preferencesDataStore(
    name = "sunset_preferences",
)
