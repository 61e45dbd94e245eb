/*
 * Shows the Progress tab, or nothing until the state has a snapshot. Run history is paged by the
 * view model, and a strip at the end of the list asks for the next page when it is first seen.
 * Route export takes two steps: vm.exportGpx hands back bytes, which wait in gpx while the save
 * picker is open, and the picker's result writes them. The detail and rating sheets are driven by
 * open and rating; the detail's feel action sets rating without closing the detail.
 */
package app.zallenix.ui.progress

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import app.zallenix.backend.Totals
import app.zallenix.celebration.BadgeMedal
import app.zallenix.celebration.rememberCountUp
import app.zallenix.components.BaoCard
import app.zallenix.components.BigMetric
import app.zallenix.components.RateRunSheet
import app.zallenix.components.ScreenHeading
import app.zallenix.components.SectionLabel
import app.zallenix.components.dayLabel
import app.zallenix.components.onFirstVisible
import app.zallenix.components.shortDate
import app.zallenix.components.tactileClick
import app.zallenix.core.Run
import app.zallenix.core.Units
import app.zallenix.core.preciseDistance
import app.zallenix.core.simpleGuidance
import app.zallenix.core.timeLabel
import app.zallenix.data.AppState
import app.zallenix.data.AppViewModel
import app.zallenix.data.plannedDay
import app.zallenix.theme.BaoTheme
import app.zallenix.ui.plan.EstimatesCard
import app.zallenix.ui.run.RunDetailSheet

import java.util.Locale

// The Progress tab: the totals, the badges, the race estimates and the run history, a page at a
// time. A run opens its detail; a FIT file can be imported and a run's route exported as GPX.
@Composable
fun ProgressScreen(state: AppState, vm: AppViewModel, modifier: Modifier) {
    // Returns before any state or launcher is created, so the screen stays empty while there is no
    // snapshot.
    val snapshot = state.snapshot ?: return
    val context = LocalContext.current
    val detailed = !simpleGuidance(snapshot.profile, snapshot.coach)
    // A non-null run opens the detail sheet; null closes it.
    var open by remember { mutableStateOf<Run?>(null) }
    var rating by remember { mutableStateOf<Run?>(null) }
    // Uses plain remember, so hidden badges hide again once the screen leaves composition.
    var showHidden by remember { mutableStateOf(false) }
    // A fetched route waits here while the user picks where its document goes.
    var gpx by remember { mutableStateOf<ByteArray?>(null) }
    // A cancelled picker gives null, and nothing is imported. The filter used at launch accepts
    // any type.
    val importFit = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(vm::importFit)
    }
    val exportGpx = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/gpx+xml")) { uri ->
        val bytes = gpx
        gpx = null
        // gpx is cleared first, so each export writes only its own bytes. A cancelled picker drops
        // them, and use closes the stream after writing.
        if (uri != null && bytes != null) context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
    }
    // The history starts again from the newest run whenever the server's state changes.
    LaunchedEffect(snapshot.revision) { vm.loadHistory(true) }

    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { ScreenHeading("Progress", snapshot.progress) }
            TextButton(onClick = { importFit.launch(arrayOf("*/*")) }, content = ComposableSingletonsProgressScreen.importFitLabel)
        }

        TotalsCard(snapshot.totals)

        // Optional badges not yet earned stay hidden until asked for.
        val badges = snapshot.badges.filter { showHidden || !it.optional || it.earnedOn != null }
        // Tested on all badges rather than the filtered list, so the card and its show button
        // remain when every badge is hidden.
        if (snapshot.badges.isNotEmpty()) {
            BaoCard {
                SectionLabel("Badges")
                FlowRow(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    badges.forEach { BadgeMedal(it) }
                }
                // Shown only while something is filtered out; after the tap, showHidden is true
                // and the button goes away.
                if (badges.size < snapshot.badges.size) {
                    TextButton(onClick = { showHidden = true }, content = ComposableSingletonsProgressScreen.showHiddenBadgesLabel)
                }
            }
        }

        snapshot.estimates?.let { EstimatesCard(it, snapshot.profile.plan, state.today) }

        // The empty message needs both an empty list and no further page to come.
        if (state.history.isEmpty() && !state.historyMore) {
            Column(Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally,
                content = ComposableSingletonsProgressScreen.emptyHistory)
        }
        state.history.forEach { run ->
            RunRow(run, onOpen = { open = run }) {
                vm.exportGpx(run) { bytes ->
                    gpx = bytes
                    // The suggested file name uses the run's date string, and the picker opens
                    // only after the bytes arrive.
                    exportGpx.launch("run-${run.date()}.gpx")
                }
            }
        }
        // The next page loads once the end of the list comes into view.
        if (state.historyMore) key(state.history.size) {
            // Inside key(history.size), each loaded page builds a new strip, so onFirstVisible can
            // fire again for the next page.
            Box(Modifier.fillMaxWidth().height(24.dp).onFirstVisible { vm.loadHistory() })
        }
    }

    open?.let { run ->
        val session = plannedDay(state, run.date())?.day?.session
        // A planned session for the run's date, if there is one, is passed along, and whether one
        // exists becomes the flag after the debrief.
        RunDetailSheet(
            run, session, snapshot.debriefs[run.id], session != null,
            onDelete = { vm.deleteRun(run) },
            onDismiss = { open = null },
            onFeel = { rating = run },
        )
    }
    // Rating clears only the rating sheet; the detail sheet stays open beneath it.
    rating?.let { run ->
        RateRunSheet(run, detailed, onRate = { effort -> vm.rate(run, effort); rating = null }, onDismiss = { rating = null })
    }
}

/** This week's minutes and distance and the count of every run, counted up as they appear. */
@Composable
private fun TotalsCard(totals: Totals) {
    val minutes = rememberCountUp(totals.weekMinutes.toDouble())
    // Distance goes through Units.of before counting, to match the Units.short label.
    val km = rememberCountUp(Units.of(totals.weekKm))
    val runs = rememberCountUp(totals.runCount.toDouble())
    BaoCard {
        SectionLabel("This week")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // toInt truncates the counted value, so 12.9 shows as 12 while counting.
            BigMetric(minutes.toInt().toString(), "min")
            // Locale.UK fixes a dot as the decimal point, with one decimal place: 12.34 shows as
            // "12.3".
            BigMetric(String.format(Locale.UK, "%.1f", km), Units.short)
        }
        Text("${runs.toInt()} runs in all", color = BaoTheme.colors.muted, style = MaterialTheme.typography.bodyMedium)
    }
}

/** One run of the history: its day, time and distance; tapping it opens the detail. */
@Composable
private fun RunRow(run: Run, onOpen: () -> Unit, onExport: () -> Unit) {
    // The whole card opens the detail, while the export button inside takes its own taps.
    BaoCard(Modifier.tactileClick(onClick = onOpen)) {
        Text("${dayLabel(run.date())} · ${shortDate(run.date())}", style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${timeLabel(run.seconds)} · ${preciseDistance(run.meters)}",
                Modifier.weight(1f), color = BaoTheme.colors.muted, style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = onExport, content = ComposableSingletonsProgressScreen.exportRouteLabel)
        }
    }
}
