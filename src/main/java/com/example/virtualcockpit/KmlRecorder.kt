/*
 * Streams a GPS track into a KML file in the public Downloads folder, writing each point as it
 * arrives rather than holding the track in memory. startRecording resets the session fields, opens
 * the file and writes the header, leaving a gx:Track element open. writeTrackPoint appends a
 * when/coord pair and updates the running point count, timestamps and latitude/longitude bounds.
 * stopRecording uses those shared fields to close the track, add a LookAt view and a description,
 * then close the file. Calls are expected in the order start, points, stop; close only stops a
 * session that is still recording.
 */
package com.example.virtualcockpit

import android.content.Context
import android.os.Build
import android.os.Environment
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.cos
import kotlin.math.max

class KmlRecorder(private val context: Context, private val appVersion: String) {

    /**
     * One shared formatter for per-point times, pinned to UTC so that the literal 'Z' suffix is
     * correct.
     */
    private val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    private var recordingWriter: BufferedWriter? = null
    private var recordingFile: File? = null
    private var recordingPointCount: Int = 0
    private var recordingStartTime: Long = 0L
    /**
     * Both timestamps come from the points, not the wall clock, so the duration covers the track
     * itself; 0L means no point has been written yet.
     */
    private var recordingFirstTimestamp: Long = 0L
    private var recordingLastTimestamp: Long = 0L
    /**
     * The bounds start inverted, so the first point sets both min and max: a first latitude of
     * 48.1 makes both 48.1.
     */
    private var recordingMinLat: Double = 90.0
    private var recordingMaxLat: Double = -90.0
    private var recordingMinLon: Double = 180.0
    private var recordingMaxLon: Double = -180.0

    // Held as Compose state, so the REC/STOP button follows it at once.
    var isRecording by mutableStateOf(false)
        private set

    /**
     * Starts a new recording session.
     * Initializes internal state and creates the KML file in the Downloads directory.
     */
    fun startRecording() {
        // A single clock read feeds both the file name and the Recorded line written at stop, so
        // the two agree.
        val currentTime = System.currentTimeMillis()

        // Initialize state
        recordingStartTime = currentTime
        // Every counter and bound is reset before the file opens, so a previous session's extent
        // cannot leak into this one.
        recordingPointCount = 0
        recordingMinLat = 90.0
        recordingMaxLat = -90.0
        recordingMinLon = 180.0
        recordingMaxLon = -180.0
        recordingFirstTimestamp = 0L
        recordingLastTimestamp = 0L

        try {
            // Create filename with timestamp
            val dateFormat = SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US)
            // This pattern uses the device's local time zone, unlike isoFormat, and has one-second
            // resolution.
            val filename = "VirtualCockpit_${dateFormat.format(Date(currentTime))}.kml"

            // Get Downloads directory
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            recordingFile = File(downloadsDir, filename)

            // FileOutputStream truncates any existing file of that name, and the UTF-8 writer
            // matches the encoding declared in the header.
            recordingWriter = BufferedWriter(OutputStreamWriter(FileOutputStream(recordingFile!!), Charsets.UTF_8))

            // Write KML header
            recordingWriter?.apply {
                write("""<?xml version="1.0" encoding="UTF-8"?>""" + "\n")
                write("""<kml xmlns="http://www.opengis.net/kml/2.2"""" + "\n")
                write("""     xmlns:gx="http://www.google.com/kml/ext/2.2">""" + "\n")
                write("  <Document>\n")
                write("    <Style id=\"trackStyle\">\n")
                write("      <LineStyle>\n")
                write("        <color>ff0000ff</color>\n")
                write("        <width>3</width>\n")
                write("      </LineStyle>\n")
                write("    </Style>\n")
                write("    <Placemark>\n")
                write("      <name>Track</name>\n")
                write("      <styleUrl>#trackStyle</styleUrl>\n")
                // The header stops inside an open gx:Track; the file is not well-formed XML until
                // stopRecording writes the closing tags.
                write("      <gx:Track>\n")
                write("        <gx:altitudeMode>absolute</gx:altitudeMode>\n")
                // The flush puts the header on disk before any point is written.
                flush()
            }

            // isRecording is set only after the header is written, so a failed start leaves it
            // false and writeTrackPoint ignores incoming points.
            isRecording = true

        } catch (e: Exception) {
            Toast.makeText(context, "Error starting recording: ${e.message}", Toast.LENGTH_LONG).show()
            // After a failed start the writer and file are cleared, so a later stopRecording takes
            // the empty-session path.
            recordingWriter?.close()
            recordingWriter = null
            recordingFile = null
        }
    }

    /**
     * Writes a single track point to the KML file.
     */
    fun writeTrackPoint(timestamp: Long, lat: Double, lon: Double, alt: Double) {
        if (!isRecording || recordingWriter == null) return

        try {
            recordingWriter?.apply {
                write("        <when>${isoFormat.format(Date(timestamp))}</when>\n")
                // KML's gx:coord order is longitude, latitude, altitude, and each coord pairs with
                // the preceding when element.
                write("        <gx:coord>$lon $lat $alt</gx:coord>\n")
            }

            // Update state
            recordingPointCount++
            if (recordingFirstTimestamp == 0L) recordingFirstTimestamp = timestamp
            recordingLastTimestamp = timestamp

            if (lat < recordingMinLat) recordingMinLat = lat
            if (lat > recordingMaxLat) recordingMaxLat = lat
            if (lon < recordingMinLon) recordingMinLon = lon
            if (lon > recordingMaxLon) recordingMaxLon = lon

            // Flush every 10 points
            if (recordingPointCount % 10 == 0) {
                recordingWriter?.flush()
            }
        } catch (e: Exception) {
            // Ignore write errors during recording
        }
    }

    /**
     * Stops the recording session and finalizes the KML file.
     * A session without any points is discarded and its file deleted.
     */
    fun stopRecording() {
        // Cleared first, so the button switches back even if saving fails.
        isRecording = false

        // A session with no points, or whose start failed, leaves no file behind.
        if (recordingWriter == null || recordingPointCount == 0) {
            recordingWriter?.close()
            recordingFile?.delete()
            recordingWriter = null
            recordingFile = null
            return
        }

        try {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val recordingDate = dateFormat.format(Date(recordingStartTime))
            // Example: first point at 1000 ms and last at 126000 ms gives 125000 ms, 125 s, and
            // "2:05".
            val durationMs = recordingLastTimestamp - recordingFirstTimestamp
            val durationSec = durationMs / 1000
            val durationMin = durationSec / 60
            val durationRemainingSec = durationSec % 60
            val durationStr = String.format("%d:%02d", durationMin, durationRemainingSec)

            // Calculate LookAt values
            val centerLat = (recordingMinLat + recordingMaxLat) / 2
            val centerLon = (recordingMinLon + recordingMaxLon) / 2
            // Roughly 111000 m per degree; the longitude span is scaled by cos(centre latitude).
            // At 45° a 0.01° span in each gives about 1110 m and 785 m, so the range is 2220 m.
            val latExtentMeters = (recordingMaxLat - recordingMinLat) * 111000
            val lonExtentMeters = (recordingMaxLon - recordingMinLon) * 111000 * cos(Math.toRadians(centerLat))
            val range = max(latExtentMeters, lonExtentMeters) * 2
            // The 500 m floor gives a usable view when all points coincide and the extent is zero.
            val lookAtRange = max(range, 500.0)

            recordingWriter?.apply {
                write("      </gx:Track>\n")
                write("    </Placemark>\n")
                write("    <LookAt>\n")
                write("      <longitude>$centerLon</longitude>\n")
                write("      <latitude>$centerLat</latitude>\n")
                write("      <altitude>0</altitude>\n")
                write("      <heading>0</heading>\n")
                write("      <tilt>0</tilt>\n")
                write("      <range>$lookAtRange</range>\n")
                write("      <gx:altitudeMode>relativeToGround</gx:altitudeMode>\n")
                write("    </LookAt>\n")
                // CDATA keeps the free text, including the device strings, from being parsed as
                // markup.
                write("    <description><![CDATA[\n")
                write("      Virtual Cockpit $appVersion\n")
                write("      Recorded: $recordingDate\n")
                write("      Device: ${Build.MANUFACTURER} ${Build.MODEL}\n")
                write("      Android: ${Build.VERSION.RELEASE}\n")
                write("      Duration: $durationStr\n")
                write("      Points: $recordingPointCount\n")
                write("    ]]></description>\n")
                write("  </Document>\n")
                write("</kml>\n")
                flush()
                close()
            }

            Toast.makeText(context, "Saved: ${recordingFile?.name} (${recordingPointCount} points)", Toast.LENGTH_LONG).show()

        } catch (e: Exception) {
            Toast.makeText(context, "Error saving file: ${e.message}", Toast.LENGTH_LONG).show()
        }

        // Closed and cleared even when saving failed, so the file is released and the next start
        // begins fresh.
        try { recordingWriter?.close() } catch (e: Exception) {}
        recordingWriter = null
        recordingFile = null
    }

    fun close() {
        if (isRecording) {
            stopRecording()
        }
    }
}
