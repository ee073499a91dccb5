package com.priveno.chat

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.priveno.chat.util.Logger
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not part of the test run: surefire picks up *Test classes only).
 * Starts the stand-in server, then MainActivity with the app's real classes under Robolectric, and
 * leaves what the screen shows (screen.png, screen.txt) and the app's log under app/target/start/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        println("stand-in server at ${StandIns.server.baseUrl}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitFor(hasText("Forgot password?"))
        val out = File("target/start").apply { mkdirs() }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }
        File(out, "screen.txt").writeText(texts.joinToString("\n") + "\n")
        File(out, "log.txt").writeText(Logger.getAll())
        println("screen: ${out.absolutePath}/screen.png, screen.txt; log: log.txt")
    }
}
