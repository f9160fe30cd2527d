/*
 * Stores the package names the user protects in a Preferences DataStore, under one string-set key.
 * Reads go through protectedPackagesFlow, which maps a missing key to an empty set.
 * getProtectedPackages takes a single snapshot of that flow. Writes go through DataStore edit,
 * which reads and rewrites the set in one transaction, so set and toggle calls never overwrite
 * each other's changes.
 */
package com.jalnelin.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Top-level delegate keeps one DataStore instance for this file name.
 */
private val Context.protectedAppsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "ctf_protected_apps",
)

/**
 * The set of package names the user protects, kept as one string set.
 */
class ProtectedAppsDataStore(private val context: Context) {

    companion object {
        private val PROTECTED_PACKAGES_KEY = stringSetPreferencesKey("protected_packages")
    }

    // Emits again whenever the stored set changes. An absent key, such as before the first write,
    // yields an empty set rather than null.
    val protectedPackagesFlow: Flow<Set<String>> = context.protectedAppsDataStore.data
        .map { preferences -> preferences[PROTECTED_PACKAGES_KEY] ?: emptySet() }

    // Suspends until the flow's first emission and returns it, so the result is the set stored at
    // that moment and does not follow later changes.
    suspend fun getProtectedPackages(): Set<String> = protectedPackagesFlow.first()

    suspend fun setPackageProtected(packageName: String, isProtected: Boolean) {
        context.protectedAppsDataStore.edit { preferences ->
            val current = preferences[PROTECTED_PACKAGES_KEY] ?: emptySet()
            // Adding a name that is already present, or removing one that is absent, leaves the
            // set as it was, so repeated calls with the same arguments change nothing further.
            preferences[PROTECTED_PACKAGES_KEY] =
                if (isProtected) current + packageName else current - packageName
        }
    }

    suspend fun togglePackageProtected(packageName: String) {
        // Read and write happen in one edit, so two quick toggles cannot both see the old set.
        context.protectedAppsDataStore.edit { preferences ->
            val current = preferences[PROTECTED_PACKAGES_KEY] ?: emptySet()
            preferences[PROTECTED_PACKAGES_KEY] =
                if (packageName in current) current - packageName else current + packageName
        }
    }
}
