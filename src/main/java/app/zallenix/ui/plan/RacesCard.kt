/*
 * Lists a race-goal training plan's races in a card and lets the user add or remove B races. The A
 * race is built from the plan's end date, distance and event, merged with the B races, and sorted
 * by date. Two remembered flags control the overlays: showAdd opens the add dialog, and
 * pendingRemove holds the race awaiting confirmation. Changes go to the caller through onAdd and
 * onRemove, and the card shows them once it gets an updated plan. The add dialog builds a
 * candidate race from its form, checks it with bRaceProblem, and enables adding only when no
 * problem is reported.
 */
package app.zallenix.ui.plan

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.zallenix.components.BaoCard
import app.zallenix.components.BaoSheet
import app.zallenix.components.SecondaryButton
import app.zallenix.components.SectionLabel
import app.zallenix.components.SheetAction
import app.zallenix.core.BRace
import app.zallenix.core.Goal
import app.zallenix.core.TrainingPlan
import app.zallenix.core.bRaceProblem
import app.zallenix.core.raceName
import app.zallenix.theme.BaoTheme
import app.zallenix.ui.onboarding.DistancePresets

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The plan's races: the A race plus any B race tune-ups, with a path to add more. */
@Composable
fun RacesCard(
    plan: TrainingPlan,
    today: LocalDate,
    onAdd: (BRace) -> Unit,
    onRemove: (BRace) -> Unit,
) {
    // The plan's end date is the A race date, so a plan without one shows nothing.
    val end = plan.end ?: return
    // The card appears only for plans whose goal is a race.
    if (plan.goal != Goal.RACE) return

    var showAdd by remember { mutableStateOf(false) }
    // A non-null value shows the removal confirmation sheet for that race, and null hides it.
    var pendingRemove by remember { mutableStateOf<BRace?>(null) }

    BaoCard {
        SectionLabel("Races")
        Spacer(Modifier.height(8.dp))

        // Each race is paired with true for the A race and false for a B race. sortedBy is stable,
        // so a B race on the same date as the A race keeps its place before it.
        val all = (plan.bRaces.map { it to false } +
            (BRace(end, plan.distanceKm, plan.event) to true))
            .sortedBy { it.first.date }
        all.forEach { (race, isA) ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = race.name.ifBlank { raceName(race.distanceKm) },
                        style = MaterialTheme.typography.titleMedium,
                    )
                    val tag = if (isA) "A race" else "B race"
                    Text(
                        text = "$tag · ${raceName(race.distanceKm)} · ${race.date.format(raceDate)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = BaoTheme.colors.muted,
                    )
                }
                // Remove appears only for B races dated strictly after today. The A race and any B
                // race dated today or earlier stay listed without it.
                if (!isA && race.date > today) {
                    TextButton(onClick = { pendingRemove = race }) { Text("Remove") }
                }
            }
        }

        Spacer(Modifier.height(4.dp))
        Text(
            text = "A B race is a shorter tune-up on the way. Bao lightens the days around " +
                "it and uses your time to set your paces.",
            style = MaterialTheme.typography.bodySmall,
            color = BaoTheme.colors.muted,
        )

        // Only future B races count toward the cap, so past tune-ups never block a new one. The
        // button hides once this count reaches BRace.MAX.
        val futureB = plan.bRaces.count { it.date > today }
        if (futureB < BRace.MAX) {
            Spacer(Modifier.height(8.dp))
            SecondaryButton(
                label = "Add a B race",
                onClick = { showAdd = true },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

    // Adding forwards the race and then closes the dialog. Dismissing just closes it.
    if (showAdd) {
        AddBRaceDialog(
            plan = plan,
            today = today,
            onDismiss = { showAdd = false },
            onAdd = {
                onAdd(it)
                showAdd = false
            },
        )
    }

    pendingRemove?.let { race ->
        BaoSheet(
            onDismiss = { pendingRemove = null },
            title = "Remove this B race?",
            icon = "flag",
            message = "The plan goes back to normal training around ${race.date.format(raceDate)}.",
            primary = SheetAction("Remove it", true) {
                // The callback runs before the sheet is cleared, so race is still the captured
                // value.
                onRemove(race); pendingRemove = null
            },
            secondary = SheetAction("Keep it") { pendingRemove = null },
        )
    }
}

@Composable
private fun AddBRaceDialog(
    plan: TrainingPlan,
    today: LocalDate,
    onDismiss: () -> Unit,
    onAdd: (BRace) -> Unit,
) {
    // These states live only while the dialog is shown, so the form starts blank each time it
    // reopens.
    var name by remember { mutableStateOf("") }
    var distance by remember { mutableStateOf("5") }
    var date by remember { mutableStateOf<LocalDate?>(null) }
    var pickingDate by remember { mutableStateOf(false) }

    // The race stays null until a date is picked. Distance text that can't be parsed becomes 0.0,
    // which is left for bRaceProblem to judge.
    val race = date?.let { BRace(it, distance.toDoubleOrNull() ?: 0.0, name.trim()) }
    val problem = race?.let {
        // Existing B races on the candidate's date are dropped from the list passed for checking.
        bRaceProblem(plan, it, today, plan.bRaces.filterNot { b -> b.date == it.date })
    }
    val canAdd = race != null && problem == null

    BaoSheet(
        onDismiss = onDismiss,
        title = "Add a B race",
        icon = "flag",
        message = "A shorter race on the way to your main one. Bao eases the days around it.",
        primary = SheetAction("Add race", enabled = canAdd) { race?.let(onAdd) },
        secondary = SheetAction("Cancel", onClick = onDismiss),
    ) {
        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(80) },
            label = { Text("Race name (optional)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        DistancePresets(
            value = distance,
            onSelect = { distance = it },
            includeLong = plan.distanceKm >= 30.0,
        )
        SecondaryButton(
            label = date?.let { "Race date · ${it.format(raceDate)}" } ?: "Choose race date",
            onClick = { pickingDate = true },
            modifier = Modifier.fillMaxWidth(),
        )
        // The validation message is shown under the form as the user edits.
        problem?.let {
            Text(it, color = BaoTheme.colors.accentStrong, style = MaterialTheme.typography.bodyMedium)
        }
    }

    if (pickingDate) {
        // The picker works in UTC epoch millis. Converting at UTC start of day here, and back
        // through UTC on confirm, keeps the same calendar date whatever the device's time zone.
        val millis = date?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli()
        val ds = rememberDatePickerState(initialSelectedDateMillis = millis)
        DatePickerDialog(
            onDismissRequest = { pickingDate = false },
            confirmButton = {
                TextButton(onClick = {
                    date = ds.selectedDateMillis?.let { ms ->
                        Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()
                    }
                    pickingDate = false
                }) { Text("Set") }
            },
            dismissButton = {
                TextButton(onClick = { pickingDate = false }) { Text("Cancel") }
            },
        ) { DatePicker(state = ds) }
    }
}

/**
 * A fixed UK locale keeps weekday and month names in English, whatever the device locale.
 */
private val raceDate = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.UK)
