/*
 * Hosts the cockpit screen. It creates the sensor, GPS and KML track handlers, routes each GPS fix
 * to the recorder while a recording is active, and passes itself to MainActivityContent, which
 * reads and writes the Compose state fields declared here. Sensors register in onCreate and
 * onResume and unregister in onPause and onDestroy, while GPS starts once fine location is granted
 * and is stopped only in onDestroy. Altimeter settings persist in shared preferences and are
 * loaded before the sensor handler gets its reference pressure. A one-second loop refreshes the
 * clock and clears the sync flag once the last sync is over 24 hours old.
 */
package com.example.virtualcockpit

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.SensorManager
import android.location.LocationManager
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : ComponentActivity() {
    companion object {
        /**
         * Passed to KmlRecorder when it is constructed in onCreate.
         */
        const val VERSION = "2.2.4"
        const val PREFS_NAME = "VirtualCockpit"
        const val PREF_QNH_MB = "qnh_mb"
        const val PREF_QFE_MB = "qfe_mb"
        const val PREF_QNH_AT_QFE_SETUP_MB = "qnh_at_qfe_setup_mb"
        const val PREF_KOLLSMAN_UNIT = "kollsman_unit"
    }

    /**
     * These are assigned in onCreate, which runs before the onResume, onPause and onDestroy
     * callbacks that use them.
     */
    internal lateinit var sensorHandler: SensorHandler
    internal lateinit var gpsHandler: GpsHandler
    internal lateinit var kmlRecorder: KmlRecorder

    // State management
    internal var speedUnit by mutableStateOf(0)
    internal var useGpsHeading by mutableStateOf(false)
    internal var useGpsMotion by mutableStateOf(false)

    // Altimeter mode: 0=STD, 1=QNH, 2=QFE
    internal var altimeterMode by mutableStateOf(1)  // Default to QNH
    /**
     * Pressures are in millibars and default to the standard atmosphere value of 1013.25 until
     * saved values are loaded.
     */
    internal var qnhPressureMb by mutableStateOf(1013.25f)
    internal var qfePressureMb by mutableStateOf(1013.25f)
    internal var qnhAtQfeSetupMb by mutableStateOf(1013.25f)
    /**
     * Stored as an int under PREF_KOLLSMAN_UNIT, with 0 as the default when the key is absent.
     */
    internal var kollsmanUnit by mutableStateOf(0)
    internal var showKollsmanPopup by mutableStateOf(false)
    internal var showMenuPopup by mutableStateOf(false)

    // Clock and network sync tracking
    internal var currentTimeMillis by mutableStateOf(System.currentTimeMillis())
    /**
     * Starts true, and lastNetworkSyncTime starts at launch, so in the code shown the flag stays
     * true for the first 24 hours of the session.
     */
    internal var isNetworkTimeSynced by mutableStateOf(true)
    /**
     * A plain field, not Compose state, so changing it does not trigger recomposition by itself.
     */
    internal var lastNetworkSyncTime: Long = System.currentTimeMillis()

    // Permission handling
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            // Only a fine location grant starts GPS, so a coarse-only grant leaves it off.
            try {
                gpsHandler.start()
            } catch (_: Exception) {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Set up full screen
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
        )

        // Initialize handlers
        sensorHandler = SensorHandler(getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        kmlRecorder = KmlRecorder(this, VERSION)
        // The callback runs for every fix, but points are written only while the recorder reports
        // that it is recording.
        gpsHandler = GpsHandler(
            getSystemService(Context.LOCATION_SERVICE) as LocationManager,
            onLocationUpdate = { time, lat, lon, alt ->
                if (kmlRecorder.isRecording) {
                    kmlRecorder.writeTrackPoint(time, lat, lon, alt)
                }
            }
        )

        // Start sensors
        sensorHandler.registerSensors()

        // Load persistent settings; the altimeter starts in QNH mode, so the sensor reads against QNH.
        loadKollsmanPrefs()
        // Runs after loadKollsmanPrefs so the sensor uses the saved QNH instead of the 1013.25
        // default.
        sensorHandler.setKollsmanPressure(qnhPressureMb)

        // Setup UI
        setContent {
            // Keyed on Unit, so the loop is launched once per composition and is cancelled when
            // the composition is disposed.
            LaunchedEffect(Unit) {
                while (true) {
                    // Update current time in milliseconds
                    currentTimeMillis = System.currentTimeMillis()

                    // Check if network time sync is overdue (not synced for 24 hours)
                    val timeSinceLastSync = currentTimeMillis - lastNetworkSyncTime
                    val twentyFourHoursMs = 24 * 60 * 60 * 1000L
                    // For example, 24 hours and 1 second after the last sync the difference is
                    // 86,401,000 ms, which exceeds 86,400,000 and clears the flag.
                    if (timeSinceLastSync > twentyFourHoursMs) {
                        isNetworkTimeSynced = false
                    }

                    delay(1000L)
                }
            }

            MaterialTheme {
                MainActivityContent(this@MainActivity)()
            }
        }

        // Try to start GPS
        checkAndStartGPS()
    }

    internal fun saveKollsmanPrefs() {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() commits the in-memory values immediately and writes them to disk in the
        // background.
        prefs.edit().apply {
            putFloat(PREF_QNH_MB, qnhPressureMb)
            putFloat(PREF_QFE_MB, qfePressureMb)
            putFloat(PREF_QNH_AT_QFE_SETUP_MB, qnhAtQfeSetupMb)
            putInt(PREF_KOLLSMAN_UNIT, kollsmanUnit)
            apply()
        }
    }

    private fun loadKollsmanPrefs() {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Each key falls back to its default when it has never been saved.
        qnhPressureMb = prefs.getFloat(PREF_QNH_MB, 1013.25f)
        qfePressureMb = prefs.getFloat(PREF_QFE_MB, 1013.25f)
        qnhAtQfeSetupMb = prefs.getFloat(PREF_QNH_AT_QFE_SETUP_MB, 1013.25f)
        kollsmanUnit = prefs.getInt(PREF_KOLLSMAN_UNIT, 0)
    }

    /**
     * If no activity can handle the view intent, startActivity throws and the generic picker is
     * tried instead; a toast appears only when both attempts fail.
     */
    internal fun openDownloadsFolder() {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            val downloadsUri = MediaStore.Files.getContentUri("external")
            intent.setDataAndType(downloadsUri, "resource/folder")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } catch (_: Exception) {
            // Fall back to a generic content picker
            try {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "*/*"
                startActivity(intent)
            } catch (_: Exception) {
                Toast.makeText(this, "Cannot open Downloads folder", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Both location permissions are requested, but the result callback acts only on the fine
     * location grant.
     */
    private fun checkAndStartGPS() {
        try {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                gpsHandler.start()
            } else {
                requestPermissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            }
        } catch (_: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        // Sensors are re-registered here because onPause unregisters them.
        sensorHandler.registerSensors()
        try {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // On resume GPS is restarted only when permission is already held; it is never
                // requested from here.
                gpsHandler.start()
            }
        } catch (_: Exception) {
        }
    }

    override fun onPause() {
        super.onPause()
        sensorHandler.unregisterSensors()
    }

    override fun onDestroy() {
        super.onDestroy()
        kmlRecorder.close()
        sensorHandler.unregisterSensors()
        gpsHandler.stop()
    }

    internal fun isBetaExpired(): Boolean {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val today = dateFormat.format(Date())
        // Zero-padded yyyy-MM-dd strings sort in date order, so a plain string comparison gives
        // the date comparison, and the check is true on the cutoff day itself; Locale.US keeps the
        // digits ASCII so the comparison holds.
        return today >= "2026-03-31"
    }
}
