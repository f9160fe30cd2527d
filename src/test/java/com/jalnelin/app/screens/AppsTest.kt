/*
 * Checks the Apps tab against three launcher apps installed before launch: search narrows the list
 * and clearing restores it, and protection is written to the repository either by one row's switch
 * or for every visible row. Setup waits for Maps so each test starts with the list loaded.
 */
package com.jalnelin.app.screens

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.jalnelin.app.installLauncherApp
import org.junit.Before
import org.junit.Test

class AppsTest : ScreenTest() {
    @Before
    fun installApps() {
        installLauncherApp("com.example.maps", "Maps")
        installLauncherApp("com.example.notes", "Notes")
        installLauncherApp("com.example.camera", "Camera")
        launch()
        openTab("Apps")
        await("Maps")
    }

    @Test
    fun listsLauncherAppsAndSearchNarrowsThem() {
        // Awaiting the package name shows that a row lists its package as well as its label.
        await("com.example.notes")
        await("Camera")
        // "not" matches Notes but not Maps, so Maps is gone until the clear button empties the
        // query.
        compose.onNodeWithTag("apps_search").performTextInput("not")
        compose.onNodeWithText("Notes").assertExists()
        compose.onNodeWithText("Maps").assertDoesNotExist()
        compose.onNodeWithContentDescription("Clear search").performClick()
        compose.onNodeWithText("Maps").assertExists()
    }

    @Test
    fun switchAndProtectAllShownPersist() {
        compose.onNodeWithTag("protect_com.example.maps").performClick()
        assertStored(setOf("com.example.maps"), apps.protectedPackages)
        // "s" shows Maps (already protected) and Notes, not Camera.
        compose.onNodeWithTag("apps_search").performTextInput("s")
        compose.onNodeWithText("Camera").assertDoesNotExist()
        // Only visible rows are protected, so hidden Camera stays out and the stored set holds
        // exactly two packages.
        click("Protect all shown")
        assertStored(setOf("com.example.maps", "com.example.notes"), apps.protectedPackages)
    }
}
