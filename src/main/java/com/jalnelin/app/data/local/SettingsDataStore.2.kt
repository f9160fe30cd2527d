package com.jalnelin.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore instance for this file name.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "ctf_lock_settings",
)
