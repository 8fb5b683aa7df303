/*
 * Launches MainActivity itself through the compose rule. It does not go through PanelHarness, so
 * the beta expiry check is not overridden, and the screen must be the timeout message. A picture
 * of the window is saved for inspection.
 */
package com.example.virtualcockpit

import android.graphics.Bitmap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the app in its host: Robolectric runs MainActivity through create, start and resume. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityLaunchTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchShowsTheBetaTimeoutScreenWithTheRealDate() {
        compose.onNodeWithText("This Beta version of Virtual Cockpit has timed out.").assertIsDisplayed()
        // Writes a PNG of the window to target/screen.png; PNG compression is lossless, so the
        // quality value of 100 has no effect.
        File("target/screen.png").outputStream().use { picture(compose.activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
