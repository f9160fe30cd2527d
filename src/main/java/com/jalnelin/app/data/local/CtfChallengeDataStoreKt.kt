@file:JvmName("CtfChallengeDataStoreKt")

package com.jalnelin.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * This top-level delegate keeps one DataStore per process for this file name.
 */
internal val Context.ctfDataStore: DataStore<Preferences> by preferencesDataStore(name = "ctf_challenges_store")
