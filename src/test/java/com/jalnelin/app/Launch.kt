package com.jalnelin.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalnelin.app.presentation.lock.LockGateActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app in Robolectric the way Android would, prints the text on screen and writes
 * target/launch.png. `mvn -B test -Dtest=Launch` opens MainActivity; `-Dgate=<package>` opens the
 * lock gate for that package instead, with the extra LockGateManager sends.
 * Surefire's default run leaves this class out (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val gate = System.getProperty("gate")?.takeIf { it.isNotBlank() }
        val intent = if (gate == null) {
            Intent(context, MainActivity::class.java).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(context, LockGateActivity::class.java)
                .putExtra("extra_target_package_name", gate)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            rule.waitForIdle()
            val hasText = SemanticsMatcher("has text") {
                SemanticsProperties.Text in it.config || SemanticsProperties.EditableText in it.config
            }
            println("---- screen text ----")
            rule.onAllNodes(hasText, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
                node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.forEach { println(it.text) }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
            }
            println("---------------------")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/launch.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: ${file.absolutePath}")
            }
        }
    }
}
