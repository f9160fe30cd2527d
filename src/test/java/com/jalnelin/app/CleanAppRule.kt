package com.jalnelin.app

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.jalnelin.app.di.AppContainer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Robolectric reuses one sandbox for every test, so the app's top-level DataStores and
 * AppContainer's singletons (built on the first test's Context) outlive a test. This rule empties
 * the stores and drops the singletons before each test; give it a lower order than a rule that
 * launches an activity, so the activity starts clean.
 */
class CleanAppRule : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        AppContainer::class.java.declaredFields
            .filter { it.name.endsWith("Instance") }
            .forEach { it.isAccessible = true; it.set(null, null) }
        runBlocking {
            listOf(
                "SettingsDataStoreKt" to "getSettingsDataStore",
                "ProtectionRulesDataStoreKt" to "getProtectionRulesDataStore",
                "ProtectedAppsDataStoreKt" to "getProtectedAppsDataStore",
                "CtfChallengeDataStoreKt" to "getCtfDataStore",
            ).forEach { (facade, getter) ->
                val method = Class.forName("com.jalnelin.app.data.local.$facade")
                    .getDeclaredMethod(getter, Context::class.java)
                method.isAccessible = true
                @Suppress("UNCHECKED_CAST")
                (method.invoke(null, context) as DataStore<Preferences>).edit { it.clear() }
            }
        }
    }
}
