/*
 * Starts MainActivity under Robolectric with native graphics, checks two texts of the connection
 * screen, then draws the window's root view into a bitmap and saves it as a PNG screenshot.
 */
package com.newland.nlsprint

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Job 1, and the README's start command: MainActivity shows the connection screen. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsConnectionScreen() {
        compose.onNodeWithText("nlsprint - Printer Setup").assertExists()
        compose.onNodeWithText("Search Devices").assertExists()
        // Views are drawn on the UI thread, after composition has laid them out.
        compose.runOnUiThread {
            val root = compose.activity.window.decorView
            // The bitmap takes the laid-out size; createBitmap throws if either side is zero.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // outputStream fails when the directory is missing, so it is made first.
            File("target/screenshots").mkdirs()
            // PNG is lossless, so the quality argument is ignored.
            File("target/screenshots/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
