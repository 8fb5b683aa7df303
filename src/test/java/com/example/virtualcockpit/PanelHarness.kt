/*
 * Provides the base for panel tests. A real MainActivity is built with Robolectric's
 * ActivityController, while the compose rule's own activity hosts InstrumentPanel. The panel is
 * wired to that MainActivity through MainActivityContent, with beta expiry forced off. A mutable
 * state points the composition at the current activity, so relaunch can swap activities without a
 * second setContent. Helpers feed shadow sensor events and GPS fixes, click nodes, and read pixels
 * from a native-graphics picture of the window. The geometry helpers locate dials from the tap
 * targets.
 */
package com.example.virtualcockpit

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AColor
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Rotation-vector values of the phone held upright and turned to a magnetic heading. */
fun upright(heading: Double): FloatArray {
    // The angle is negated and halved, because a rotation quaternion carries half its angle.
    val half = Math.toRadians(-heading) / 2
    val c = (cos(half) * sqrt(0.5)).toFloat()
    val s = (sin(half) * sqrt(0.5)).toFloat()
    // The sqrt(0.5) factors are cos 45° and sin 45°, which add the upright tilt. For heading 0 the
    // result is (0.707, 0, 0, 0.707).
    return floatArrayOf(c, s, s, c)
}

/** What an activity's window shows, drawn into a bitmap (under native graphics). */
fun picture(activity: Activity): Bitmap {
    val view = activity.window.decorView
    // The window must already be laid out, since createBitmap rejects a zero width or height.
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}

/**
 * Launches a real MainActivity and composes InstrumentPanel, behind the beta expiry check, with the
 * state and callbacks that MainActivityContent builds for it. Phone parts are Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class PanelHarness {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    lateinit var controller: ActivityController<MainActivity>
    /**
     * Compose state, so setting it recomposes the panel around a new activity.
     */
    private var shown by mutableStateOf<MainActivity?>(null)
    /**
     * Read through the controller, so it follows whatever instance launch built last.
     */
    val activity: MainActivity get() = controller.get()
    val content get() = MainActivityContent(activity)
    val state get() = content.instrumentState()
    val app = RuntimeEnvironment.getApplication()
    val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val locationManager get() = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** Textless click targets, in panel order: altimeter knob, Kollsman window, turn source, heading source. */
    val targets get() = compose.onAllNodes(hasClickAction() and SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config })

    fun launch(locationGranted: Boolean = true) {
        listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_PRESSURE).forEach {
            // Missing sensors are added so that the activity can register for them and sense() can
            // find them.
            if (sensorManager.getDefaultSensor(it) == null) shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(it))
        }
        if (locationGranted) {
            // Granted before setup, so the activity sees the permissions when it is created.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        // setup() runs create, start and resume.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // setContent may be called only once per rule, so later launches just change `shown`.
        if (shown == null) compose.setContent {
            shown?.let {
                val content = MainActivityContent(it)
                // The expiry callback is replaced so the panel shows instead of the timeout
                // screen.
                InstrumentPanel(content.instrumentState(), content.instrumentCallbacks().copy(isBetaExpired = { false }))
            }
        }
        shown = activity
        compose.waitForIdle()
    }

    fun relaunch() {
        controller.pause().stop().destroy()
        launch()
    }

    @After
    fun finish() {
        // Skipped when a test has already destroyed the activity, either through relaunch or
        // directly.
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
        // Runs tasks still queued on the main looper after teardown.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun sense(type: Int, vararg values: Float) {
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensorManager.getDefaultSensor(type)!!).setValues(values).build()
        )
        // Lets the panel recompose before a test reads state or pixels.
        compose.waitForIdle()
    }

    fun fix(speedMs: Float = 0f, altitudeM: Double = 0.0, bearing: Float = 0f, time: Long = 1_000L, lat: Double = 46.0, lon: Double = 7.0) {
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = lat; it.longitude = lon; it.altitude = altitudeM
            // The realtime stamp matches the wall time: 1_000 ms gives 1_000_000_000 ns.
            it.speed = speedMs; it.bearing = bearing; it.time = time; it.elapsedRealtimeNanos = time * 1_000_000
        })
        compose.waitForIdle()
    }

    fun click(text: String) {
        // Requiring a click action skips plain text with the same label. There must be exactly one
        // match.
        compose.onNode(hasText(text) and hasClickAction()).performClick()
        compose.waitForIdle()
    }

    fun point(heading: Double) = sense(Sensor.TYPE_ROTATION_VECTOR, *upright(heading))

    private fun bounds(target: Int) = targets[target].fetchSemanticsNode().boundsInRoot

    /** Dial radius in px: the turn coordinator's source box is 0.35 of it wide. */
    val dialRadius get() = bounds(2).width / 0.35f

    /** Airspeed dial centre: above the turn coordinator's, level with the altimeter's Kollsman window less 0.32 radius. */
    val airspeedCentre get() = Offset(bounds(2).center.x, bounds(1).center.y - 0.32f * dialRadius)

    /** Whether the airspeed needle points at this reading of the 0 to 200 scale. */
    fun airspeedNeedleAt(reading: Double): Boolean {
        // The 0 to 200 reading maps onto a 300° sweep measured from straight up: 0 → -150.5°, 100
        // → -0.5°, 200 → 149.5°.
        val angle = Math.toRadians(reading / 200.0 * 300.0 - 150.5)
        val centre = airspeedCentre
        val pixel = screen().getPixel(
            (centre.x + 0.4f * dialRadius * sin(angle)).toInt(), (centre.y - 0.4f * dialRadius * cos(angle)).toInt()
        )
        // A near-white pixel, with every channel above 200, counts as the needle.
        return listOf(AColor.red(pixel), AColor.green(pixel), AColor.blue(pixel)).all { it > 200 }
    }

    /** Dials crossed by the panel's row through both instrument rows' centres, right of the buttons. */
    fun dialsPerRow(): List<Int> {
        val bitmap = screen()
        // The background colour is sampled near the top centre of the window.
        val background = bitmap.getPixel(bitmap.width / 2, 2)
        val left = (airspeedCentre.x - 1.25f * dialRadius).toInt()
        return listOf(airspeedCentre.y, bounds(3).center.y).map { y ->
            (left until bitmap.width).count { x ->
                bitmap.getPixel(x - 1, y.toInt()) == background && bitmap.getPixel(x, y.toInt()) != background
            }
        }
    }

    /** The pixels of the altimeter's Kollsman window, under its tap target. */
    fun kollsmanWindow(): List<Int> {
        val window = bounds(1)
        val bitmap = screen()
        // Pixels are collected row by row, so two lists are equal only when the window looks the
        // same.
        return (window.top.toInt() until window.bottom.toInt()).flatMap { y ->
            (window.left.toInt() until window.right.toInt()).map { x -> bitmap.getPixel(x, y) }
        }
    }

    fun screen() = picture(compose.activity)
}
