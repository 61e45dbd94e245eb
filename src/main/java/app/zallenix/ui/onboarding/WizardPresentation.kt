/*
 * Provides the onboarding wizard's shared building blocks: Compose widgets for numeric entry,
 * welcome notes, distance chips and a weekday picker, plus functions that turn a page index or a
 * core enum value into display text. The widgets do not own the values they show. Each one reports
 * a change through a callback, and the caller must pass the updated value back in for the change
 * to appear. The page text functions index three parallel seven-entry lists. Page 0 gives empty
 * strings, and a page outside 0..6 throws IndexOutOfBoundsException.
 */
package app.zallenix.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.zallenix.components.BaoIcon
import app.zallenix.components.pressFeedback
import app.zallenix.core.Ability
import app.zallenix.core.Coach
import app.zallenix.core.Goal
import app.zallenix.core.PlanPreset
import app.zallenix.core.Targets
import app.zallenix.theme.BaoTheme

import java.time.DayOfWeek

/** A unit starting with "e.g." is shown as a placeholder; any other unit as a suffix. */
@Composable
internal fun NumberField(
    label: String, value: String, unit: String, modifier: Modifier = Modifier,
    decimal: Boolean = false, onChange: (String) -> Unit
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, style = MaterialTheme.typography.labelLarge)
        // The field displays only the value the caller passes in. The keyboard type is just a hint
        // and does not filter input, so onChange can receive non-numeric text such as "abc" or
        // "1,5", and callers must parse it themselves.
        OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), textStyle = MaterialTheme.typography.bodyLarge,
            placeholder = { if (unit.startsWith("e.g.")) Text(unit) },
            suffix = { if (!unit.startsWith("e.g.")) Text(unit, color = BaoTheme.colors.muted, style = MaterialTheme.typography.bodySmall) },
            keyboardOptions = KeyboardOptions(keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Number),
            singleLine = true, colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = BaoTheme.colors.surface,
                unfocusedContainerColor = BaoTheme.colors.surface, focusedBorderColor = BaoTheme.colors.accentStrong,
                unfocusedBorderColor = BaoTheme.colors.border))
    }
}

@Composable
internal fun WelcomeNote(icon: String, title: String, detail: String) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        // The 2dp top padding moves the 20dp icon down toward the first line of the title, because
        // the row aligns its children by their top edges.
        BaoIcon(icon, BaoTheme.colors.accentStrong, Modifier.padding(top = 2.dp).size(20.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(detail, color = BaoTheme.colors.muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Index 0 holds an empty string, so page indices begin at 1. This list, wizardTitle and
 * wizardDescription must stay the same length and in the same order so one page index selects
 * matching text from each.
 */
internal fun wizardSection(page: Int) = listOf("", "A little about you", "Your starting point", "Looking ahead",
    "Make room for running", "Your training style", "Made for you")[page]

/**
 * Asterisks surround the word meant for emphasis, and "\n" forces a line break. This function
 * returns the raw markup, so whoever displays it must interpret both.
 */
internal fun wizardTitle(page: Int) = listOf("", "Let's start with *you*.", "Where are you\n*starting*?",
    "Something to run\n*towards*.", "Find your\n*rhythm*.", "A pace you\ncan *keep*.", "A plan to call\n*yours*.")[page]

internal fun wizardDescription(page: Int) = listOf("",
    "A few details help shape your plan. You can change them later.",
    "How long can you jog comfortably before you need a walk? An honest guess is plenty.",
    "A first continuous run, a finish line, or simply a habit. What matters to you?",
    "Choose the days that usually work. You can move individual sessions later.",
    "Choose how quickly to build, and how you'd like to judge your effort.",
    "A gentle starting point, built around your answers.")[page]

/**
 * The when covers every Ability value and returns a result, so adding a new Ability constant
 * breaks compilation until it gets a title here and a case in abilityDetail.
 */
internal fun abilityTitle(a: Ability) = when (a) {
    Ability.NONE -> "I'm starting with walking"; Ability.MINUTE -> "About a minute"; Ability.FEW -> "Two or three minutes"
    Ability.FIVE -> "Around five minutes"; Ability.TEN -> "Ten minutes"; Ability.TWENTY -> "Twenty minutes"; Ability.THIRTY -> "Half an hour or more"
}

internal fun abilityDetail(a: Ability) = when {
    // This check runs first and overrides the rest. If Coach.startStage returns an index outside
    // Coach.stages, getOrNull gives null and the user is pointed to Intermediate, whatever the
    // ability.
    Coach.stages.getOrNull(Coach.startStage(a.minutes)) == null -> "Already at 30 minutes? Choose Intermediate instead."
    // NONE gets its own text, MINUTE and FEW share the walk-break text, and every remaining
    // ability falls through to continuous jogging.
    a == Ability.NONE -> "Ready to try a little running"; a == Ability.MINUTE || a == Ability.FEW -> "Then I'd like a walk break"
    else -> "At a comfortable, continuous jog"
}

internal fun goalTitle(g: Goal) = when (g) {
    Goal.CONTINUOUS -> "Run for 30 minutes"; Goal.DISTANCE -> "Go a little further"
    Goal.RACE -> "Get ready for a race"; Goal.MAINTAIN -> "Keep a good thing going"
}

internal fun goalDetail(g: Goal) = when (g) {
    Goal.CONTINUOUS -> "A run/walk plan that builds to continuous running"; Goal.DISTANCE -> "Build towards a distance of your choice"
    Goal.RACE -> "Train for a distance and a date in the diary"; Goal.MAINTAIN -> "Keep running regularly, with room for variety"
}

internal fun presetTitle(p: PlanPreset) = when (p) {
    PlanPreset.LEISURELY -> "Gently does it"; PlanPreset.BALANCED -> "A steady balance"; PlanPreset.CHALLENGING -> "A little more challenge"
}

internal fun presetDetail(p: PlanPreset) = when (p) {
    PlanPreset.LEISURELY -> "Small increases, all easy running. A good place to begin."
    PlanPreset.BALANCED -> "Steady growth, with one harder session a week."
    PlanPreset.CHALLENGING -> "Two harder days and longer runs. For experienced runners."
}

internal fun targetDetail(t: Targets) = when (t) {
    Targets.EFFORT -> "Let comfortable breathing be your guide."; Targets.PACE -> "Use a target speed for each part of the workout."
    Targets.HEART_RATE -> "Use a heart-rate range to help keep things easy."
}

/** Offers 5k and 10k, plus half marathon and marathon when [includeLong] is set. */
@Composable
internal fun DistancePresets(value: String, onSelect: (String) -> Unit, includeLong: Boolean = true) {
    // Each value is a distance in kilometres stored as a string, so choosing a chip fills a text
    // field with, for example, "42.195".
    val distances = if (includeLong) {
        listOf("5k" to "5", "10k" to "10", "Half marathon" to "21.0975", "Marathon" to "42.195")
    } else {
        listOf("5k" to "5", "10k" to "10")
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A chip is selected when the values match numerically, so "5.0" or "05" still highlights
        // 5k. A blank or unparsable value gives null and no chip is selected. Tapping a chip
        // replaces the user's text with the chip's own string.
        distances.forEach { (label, distance) -> FilterChip(value.toDoubleOrNull() == distance.toDouble(),
            { onSelect(distance) }, { Text(label) }, Modifier.heightIn(min = 48.dp),
            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = BaoTheme.colors.ink,
                selectedLabelColor = BaoTheme.colors.paper)) }
    }
}

@Composable
internal fun DayPicker(days: List<DayOfWeek>, selected: Set<DayOfWeek>, onSelect: (DayOfWeek) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        // Each day's interaction source is shared by pressFeedback and selectable, so the scale
        // animation reacts to the same touches that toggle the day.
        days.forEach { day -> val on = day in selected; val interaction = remember { MutableInteractionSource() }
        // The weight(1f) on each column gives every day an equal share of the row width. Because
        // indication is null, pressFeedback supplies the only press visual. Role.Checkbox lets
        // screen readers announce each day as its own toggle, which allows several days to be
        // selected at once. The semantics turn MONDAY into "Monday" for accessibility, while the
        // visible label stays short.
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.weight(1f).heightIn(min = 64.dp).pressFeedback(interaction, RoundedCornerShape(16.dp), pressedScale = 0.92f)
                .selectable(on, interactionSource = interaction, indication = null, role = Role.Checkbox, onClick = { onSelect(day) })
                .semantics { contentDescription = day.name.lowercase().replaceFirstChar { it.uppercase() } }
                .background(if (on) BaoTheme.colors.ink else BaoTheme.colors.surface, RoundedCornerShape(16.dp))
                .padding(vertical = 12.dp)) {
            // The label takes the first three letters of the enum name and capitalises only the
            // first, so WEDNESDAY becomes "Wed".
            Text(day.name.take(3).lowercase().replaceFirstChar { it.uppercase() }, color = if (on) BaoTheme.colors.paper else BaoTheme.colors.muted, style = MaterialTheme.typography.labelSmall)
            // An unselected day shows a 12dp spacer in place of the check icon, so every column
            // keeps the same height and the row does not shift when days are toggled.
            if (on) BaoIcon("check", BaoTheme.colors.paper, Modifier.size(12.dp)) else Spacer(Modifier.size(12.dp)) } }
    }
}
