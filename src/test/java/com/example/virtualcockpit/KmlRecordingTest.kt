/*
 * Tests track recording end to end through the shared panel harness. REC and STOP are pressed by
 * their labels, and GPS fixes are fed in between. The test then reads the KML file that appears in
 * the public Downloads folder. Only fixes taken while recording count as track points, and the
 * file is finished either by STOP or by destroying the activity.
 */
package com.example.virtualcockpit

import android.os.Environment
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.io.File

/** KML track recording: REC, a track point per GPS fix, STOP, and the activity's end. */
class KmlRecordingTest : PanelHarness() {
    /**
     * A getter, so the folder is resolved and created again at each use.
     */
    private val downloads get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
    /**
     * Only .kml files are kept; the !! assumes the folder can be listed.
     */
    private val tracks get() = downloads.listFiles { file: File -> file.name.endsWith(".kml") }!!.toList()

    @Test
    fun recWritesEachFixAndStopClosesTheKmlInDownloads() {
        launch()
        // This fix comes before REC, so it must not appear among the track points.
        fix(time = 1_700_000_000_000, lat = 46.0, lon = 7.0, altitudeM = 100.0)
        click("REC")
        compose.onNodeWithText("STOP").assertIsDisplayed()
        fix(time = 1_700_000_001_000, lat = 46.0, lon = 7.0, altitudeM = 100.0)
        // The two recorded points span 126_500 - 1_000 = 125_500 ms, which the summary must print
        // as "2:05". The centre checked below is their midpoint: 7.05, 46.05.
        fix(time = 1_700_000_126_500, lat = 46.1, lon = 7.1, altitudeM = 150.0)
        click("STOP")
        // This fix comes after STOP, so the file must still hold exactly two points.
        fix(time = 1_700_000_127_500, lat = 47.0, lon = 8.0)
        compose.onNodeWithText("REC").assertIsDisplayed()
        val track = tracks.single()
        assertTrue(track.name.matches(Regex("VirtualCockpit_\\d{4}-\\d\\d-\\d\\d_\\d{6}\\.kml")))
        assertEquals("Saved: ${track.name} (2 points)", ShadowToast.getTextOfLatestToast())
        val kml = track.readText()
        listOf(
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"",
            "<when>2023-11-14T22:13:21Z</when>\n        <gx:coord>7.0 46.0 100.0</gx:coord>\n" +
                "        <when>2023-11-14T22:15:26Z</when>\n        <gx:coord>7.1 46.1 150.0</gx:coord>\n      </gx:Track>",
            "<longitude>7.05</longitude>", "<latitude>46.05</latitude>",
            "Virtual Cockpit 2.2.4", "Duration: 2:05", "Points: 2", "</kml>\n"
        ).forEach { assertTrue(it, it in kml) }
        // Counting every <when> shows that no point was written beyond the two checked above.
        assertEquals(2, Regex("<when>").findAll(kml).count())
    }

    @Test
    fun stopWithoutPointsDeletesTheFileAndDestroyingWhileRecordingFinalizesIt() {
        launch()
        click("REC")
        // REC creates the file at once, before any fix arrives.
        assertEquals(1, tracks.size)
        click("STOP")
        assertTrue(tracks.isEmpty())
        click("REC")
        fix(time = 1_700_000_000_000)
        // Tearing down the activity while recording must still write the closing tags.
        controller.pause().stop().destroy()
        val kml = tracks.single().readText()
        assertTrue("Points: 1" in kml && kml.endsWith("</kml>\n"))
    }
}
