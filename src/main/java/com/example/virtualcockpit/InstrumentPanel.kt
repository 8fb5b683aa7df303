/*
 * Draws the main instrument screen from an InstrumentState snapshot and hands user actions to
 * InstrumentCallbacks; the state is only read here, never changed. InstrumentPanel first asks the
 * callbacks whether the beta has expired and, if so, composes BetaTimeoutScreen instead of the
 * panel. Otherwise it derives one square gauge size from the screen dimensions and lays out eight
 * gauges in two rows of four beside a narrow button column. Fixed-height banners sit above and
 * below. A tap takes visible effect only after the callback owner supplies new state and Compose
 * recomposes.
 */
package com.example.virtualcockpit

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Main screen: title bar, button column, instrument grid and footer.
@Composable
fun InstrumentPanel(
    state: InstrumentState,
    callbacks: InstrumentCallbacks
) {
    // This is checked on every recomposition, so the panel switches to the timeout screen as soon
    // as the callback starts returning true.
    val isBetaExpired = callbacks.isBetaExpired()
    
    if (isBetaExpired) {
        BetaTimeoutScreen()
        // The early return means nothing below is composed, including the layout values, the
        // buttons and the Kollsman popup.
        return
    }
    
    val configuration = LocalConfiguration.current
    // Width and height come from the current configuration in dp, so the sizes below are
    // recomputed after rotation or a window resize.
    val screenWidthDp = configuration.screenWidthDp
    val screenHeightDp = configuration.screenHeightDp

    // These fixed dp sizes are used twice: once to reserve space in the sizing arithmetic and once
    // as the banners' and column's actual sizes, so changing one use without the other breaks the
    // fit.
    val topBannerHeight = 24
    val bottomBannerHeight = 20
    val leftColumnWidth = 50
    val availableWidth = screenWidthDp - leftColumnWidth.toDouble()
    // Subtracting the Double makes the whole expression a Double. Example: an 800 by 400 dp screen
    // gives 750 dp of width and 356 dp of height. Width 750 / 4.1 truncates to 182, height 356 /
    // 2.1 truncates to 169, and the gauges use the smaller value, 169 dp.
    val availableHeight = screenHeightDp - topBannerHeight - bottomBannerHeight.toDouble()
    
    // Four columns of instruments, with a little spare margin
    val instrumentSizeByWidth = (availableWidth / 4.1).toInt()
    // Two rows of instruments, with a little spare margin
    val instrumentSizeByHeight = (availableHeight / 2.1).toInt()
    // Use the smaller to ensure everything fits
    val instrumentSize = minOf(instrumentSizeByWidth, instrumentSizeByHeight)
    
    val bgColor = Color(0xFFB5B5BF)
    val context = LocalContext.current
    
    // Each label is paired with the integer code that state.speedUnit holds and that
    // onSpeedUnitChange receives; the list order is the button order.
    val speedUnits = listOf("KTS" to 0, "MPH" to 1, "KPH" to 2)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // --- 1. TOP BANNER: Version Title ---
        Box(
            modifier = Modifier.fillMaxWidth().height(topBannerHeight.dp), 
            contentAlignment = Alignment.Center
        ) { 
            Text("Virtual Cockpit ${state.appVersion}", color = Color.Black, fontSize = 16.sp) 
        }

        // --- 2. MIDDLE ROW: Left Column + Instruments (4 columns) ---
        Row(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // --- SLIM LEFT COLUMN: 2 button groups stacked vertically ---
            Column(
                modifier = Modifier.width(leftColumnWidth.dp).fillMaxHeight().padding(4.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The outer column uses SpaceBetween, so this group stays at the top and the
                // recording group stays at the bottom however tall the screen is. The column's 4
                // dp padding on each side of its 50 dp width leaves exactly the 42 dp used by
                // every button.
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(modifier = Modifier.size(42.dp, 26.dp).background(Color(0xFF1A3A5C)).clickable { 
                        callbacks.onMenuTap()
                        // The toast is shown after the callback returns, using the context read
                        // from LocalContext during composition.
                        Toast.makeText(context, "MENU tapped", Toast.LENGTH_SHORT).show() 
                    }, contentAlignment = Alignment.Center) { 
                        Text("MENU", color = Color.White, fontSize = 10.sp) 
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    // Only the button whose code equals state.speedUnit is highlighted in yellow.
                    // A tap only reports the code, so the highlight moves once the new unit
                    // arrives in the state.
                    speedUnits.forEach { (unit, value) ->
                        val isSelected = state.speedUnit == value
                        Box(modifier = Modifier.size(42.dp, 26.dp)
                            .background(if (isSelected) Color.Yellow else Color.DarkGray)
                            .clickable { callbacks.onSpeedUnitChange(value) }, 
                            contentAlignment = Alignment.Center) { 
                            Text(unit, color = if (isSelected) Color.Black else Color.White, fontSize = 11.sp) 
                        }
                        Spacer(modifier = Modifier.height(4.dp))
                    }
                }
                // The 16 dp bottom padding lifts this group off the bottom of the middle row.
                Column(modifier = Modifier.padding(bottom = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(modifier = Modifier.size(42.dp, 26.dp).background(if (state.isRecording) Color.Red else Color.DarkGray)
                        .clickable { if (state.isRecording) callbacks.onStopRecording() else callbacks.onStartRecording() }, 
                        contentAlignment = Alignment.Center) { 
                        Text(if (state.isRecording) "STOP" else "REC", color = Color.White, fontSize = 11.sp) 
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    Box(modifier = Modifier.size(42.dp, 26.dp).background(Color.DarkGray).clickable { callbacks.onOpenFiles() }, contentAlignment = Alignment.Center) { 
                        Text("FILES", color = Color.White, fontSize = 10.sp) 
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    // The GPS indicator has no click handler; it only shows state.isGpsAvailable
                    // as a tick in green or a cross in gray.
                    Box(modifier = Modifier.size(42.dp, 26.dp).background(Color(0xFF2A2A2A)), contentAlignment = Alignment.Center) { 
                        Text(if (state.isGpsAvailable) "GPS ✓" else "GPS ✗", color = if (state.isGpsAvailable) Color.Green else Color.Gray, fontSize = 10.sp) 
                    }
                }
            }
            
            // --- TWO ROWS OF INSTRUMENTS (with bezels) ---
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // ROW 1: Airspeed, Attitude, Altimeter, G-Meter
                Row(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    InstrumentWithBezel(instrumentSize) { 
                        AirspeedDial(state.speed, state.speedUnit, instrumentSize) 
                    }
                    InstrumentWithBezel(instrumentSize) { 
                        AttitudeIndicator(state.bankAngle, state.pitch, instrumentSize) 
                    }
                    // Only the altimeter asks for a bottom-left knob. A knob tap goes to
                    // onKollsmanKnobTap, while a tap on the setting window goes to
                    // onKollsmanWindowTap.
                    InstrumentWithBezel(
                        instrumentSize = instrumentSize,
                        bottomLeftKnob = true,
                        onBottomLeftKnobClick = callbacks.onKollsmanKnobTap
                    ) { 
                        Altimeter(
                            state.altitude, 
                            instrumentSize, 
                            state.altimeterMode, 
                            if (state.altimeterMode == 2) state.qfePressureMb else state.qnhPressureMb,
                            state.kollsmanUnit,
                            callbacks.onKollsmanWindowTap
                        ) 
                    }
                    InstrumentWithBezel(instrumentSize) { 
                        GMeterDial(state.currentG, instrumentSize) 
                    }
                }

                // ROW 2: Turn Coordinator, Heading, VSI, Clock
                Row(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    InstrumentWithBezel(instrumentSize) { 
                        // The toggle callback is passed in along with the data, so the dial itself
                        // decides when a tap switches turnRateSource.
                        TurnCoordinator(
                            state.turnRate, 
                            state.lateralG, 
                            state.turnRateSource,
                            instrumentSize,
                            callbacks.onToggleGpsMotion
                        ) 
                    }
                    InstrumentWithBezel(instrumentSize) { 
                        HeadingIndicator(
                            state.heading, 
                            state.headingSource, 
                            instrumentSize,
                            callbacks.onToggleGpsHeading
                        ) 
                    }
                    InstrumentWithBezel(instrumentSize) { 
                        VerticalSpeedIndicator(state.verticalSpeed, instrumentSize) 
                    }
                    InstrumentWithBezel(instrumentSize) { 
                        // The clock receives raw milliseconds plus the sync flag and works out the
                        // displayed time itself.
                        ClockDial(state.timeMillis, state.isNetworkTimeSynced, instrumentSize) 
                    }
                }
            }
        }

        // --- 3. BOTTOM BANNER: Website URL ---
        Box(
            modifier = Modifier.fillMaxWidth().height(bottomBannerHeight.dp), 
            contentAlignment = Alignment.Center
        ) { 
            Text("flightpanel.example", color = Color.Black, fontSize = 12.sp) 
        }

        // Overlays
        if (state.showKollsmanPopup) {
            KollsmanPopup(
                state.altimeterMode, 
                state.qnhPressureMb, 
                state.qfePressureMb, 
                state.kollsmanUnit, 
                state.altitude,
                { pressureMb -> callbacks.onKollsmanChange(pressureMb) }, 
                callbacks.onKollsmanStd, 
                callbacks.onKollsmanUnitToggle, 
                callbacks.onKollsmanPopupDismiss
            )
        }
    }

}

// Screen shown when the beta has timed out.
@Composable
fun BetaTimeoutScreen() {
    // No callbacks or state reach this screen, so it stays in place until isBetaExpired returns
    // false on a later recomposition.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "This Beta version of Virtual Cockpit has timed out.",
            color = Color.White,
            fontSize = 20.sp,
            textAlign = TextAlign.Center
        )
        // Spacers of 24 dp separate the paragraphs, and wider 32 dp gaps set off the contact block
        // and the closing line.
        Spacer(Modifier.height(24.dp))
        Text(
            text = "If you wish to install the latest beta version and continue to test Virtual Cockpit, please send a report telling us about your experience with this version.",
            color = Color.White,
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(24.dp))
        Text(
            text = "Your report doesn't have to be long. Tell us that you tested version 1.5, what you liked or disliked, and any ideas you would like to see us add.",
            color = Color.White,
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(32.dp))
        // This line and the next one have no textAlign; in the centred column they still appear
        // centred, because each is short enough to fit on one line.
        Text(
            text = "Email your report to:",
            color = Color.White,
            fontSize = 16.sp
        )
        // The contact line is made larger and cyan so it stands out from the white body text.
        Text(
            text = "beta-reports@mail.example",
            color = Color.Cyan,
            fontSize = 20.sp
        )
        Spacer(Modifier.height(32.dp))
        // The embedded newline splits the sign-off over two centred lines.
        Text(
            text = "Thank You from\nThe Virtual Cockpit Development Team",
            color = Color.White,
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )
    }
}
