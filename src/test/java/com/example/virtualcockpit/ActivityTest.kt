/*
 * Launches the activity through PanelHarness, then checks its behaviour by tapping labelled
 * controls and inspecting Robolectric shadows for started intents, toasts, permission requests and
 * registered listeners. Time is driven by advancing the Compose main clock, and the screen is
 * checked by reading pixels from the captured bitmap. The two properties below report whether the
 * activity's GPS and sensor handlers are currently registered with the system managers.
 */
package com.example.virtualcockpit

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** FILES, MENU, the clock, the location permission and the activity's lifecycle. */
class ActivityTest : PanelHarness() {
    /**
     * True only while gpsHandler is listed among the shadow LocationManager's update listeners, so
     * it tracks registration rather than received fixes.
     */
    private val gpsRunning get() = activity.gpsHandler in shadowOf(locationManager).locationUpdateListeners
    private val sensorsRegistered get() = shadowOf(sensorManager).hasListener(activity.sensorHandler)

    @Test
    fun filesOpensDownloadsWithTheViewIntentThenThePickerThenAToast() {
        launch()
        click("FILES")
        // assertEquals on flags means NEW_TASK must be the only flag set.
        with(shadowOf(activity).nextStartedActivity) {
            assertEquals(Intent.ACTION_VIEW, action)
            assertEquals(MediaStore.Files.getContentUri("external"), data)
            assertEquals("resource/folder", type)
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, flags)
        }
        // Once this is on, the shadow app refuses intents that no activity resolves, so the next
        // tap expects both launch paths to fail and a toast to appear.
        shadowOf(app).checkActivities(true)
        click("FILES")
        assertEquals("Cannot open Downloads folder", ShadowToast.getTextOfLatestToast())
        val picker = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "picker"; name = "Picker" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), picker)
        click("FILES")
        with(shadowOf(activity).nextStartedActivity) {
            assertEquals(Intent.ACTION_GET_CONTENT, action)
            assertEquals("*/*", type)
        }
    }

    @Test
    fun menuShowsAToastAndSetsTheMenuFlag() {
        launch()
        click("MENU")
        assertEquals("MENU tapped", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.showMenuPopup)
    }

    @Test
    fun clockTicksEachSecondAndTurnsAmPmRedAfterADayWithoutSync() {
        launch()
        val started = activity.currentTimeMillis
        // The wall clock has to move so that the tick's timestamp can differ from started.
        Thread.sleep(5)
        compose.mainClock.advanceTimeBy(1_000)
        assertTrue(activity.currentTimeMillis > started)
        assertEquals(activity.currentTimeMillis, state.timeMillis)
        // Copies the screen into ARGB ints so that exact colour values can be searched for and
        // counted.
        val colours = { screen().let { b -> IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) } } }
        val synced = colours()
        assertTrue(Color.GREEN in synced)

        // One day (86,400,000 ms) plus one more second ago, just past a 24-hour window.
        activity.lastNetworkSyncTime = System.currentTimeMillis() - 24 * 60 * 60 * 1000L - 1_000
        compose.mainClock.advanceTimeBy(1_000)
        assertFalse(state.isNetworkTimeSynced)
        val overdue = colours()
        assertFalse(Color.GREEN in overdue)
        assertTrue(overdue.count { it == Color.RED } > synced.count { it == Color.RED })
    }

    @Test
    fun withoutLocationPermissionLaunchAsksForFineAndCoarseAndGrantingFineStartsGps() {
        launch(locationGranted = false)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
        assertFalse(gpsRunning)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Fine is granted and coarse denied, and GPS is still expected to start.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertTrue(gpsRunning)
    }

    @Test
    fun lifecycleRegistersSensorsOnResumeDropsThemOnPauseAndStopsEverythingOnDestroy() {
        launch()
        assertTrue(sensorsRegistered && gpsRunning)
        controller.pause()
        assertFalse(sensorsRegistered)
        assertTrue(gpsRunning)
        // GPS survives pause, so it is stopped by hand here to show that resume starts it again.
        activity.gpsHandler.stop()
        controller.resume()
        assertTrue(sensorsRegistered && gpsRunning)
        controller.pause().stop().destroy()
        assertFalse(sensorsRegistered || gpsRunning)
    }
}
