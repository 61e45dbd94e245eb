package app.zallenix.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.zallenix.core.Step
import app.zallenix.core.paceLabel
import app.zallenix.core.stepDistanceLabel
import app.zallenix.core.timeLabel
import app.zallenix.theme.BaoPalette
import app.zallenix.theme.BaoTheme

/** How much of a step there is: its distance when it has one ("400 m"), else its time ("1:30"). */
fun stepAmount(step: Step.Single): String =
    step.distanceMeters?.let(::stepDistanceLabel) ?: timeLabel(step.seconds)

/** A step's heart-rate and pace targets, "130–145 bpm · 5:30–6:00 /km", or null when it has none. */
fun stepTargets(step: Step.Single): String? =
    listOfNotNull(
        step.hr?.let { "${it.first}–${it.last} bpm" },
        step.paceSecondsPerKm?.let {
            "${paceLabel(it.first.toDouble()).substringBefore(' ')}–${paceLabel(it.last.toDouble())}"
        },
    ).joinToString(" · ").ifEmpty { null }

/**
 * The steps of a session, one row each with its time or distance; a repeat is framed as one group
 * under its count. [detailed] adds each step's targets.
 */
@Composable
fun StepList(steps: List<Step>, detailed: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        steps.forEach { step ->
            when (step) {
                is Step.Single -> StepRow(step, detailed)
                is Step.Repeat -> Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, BaoTheme.colors.border, RoundedCornerShape(BaoPalette.innerRadius.dp))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    SectionLabel("${step.times} times")
                    step.steps.forEach { StepRow(it, detailed) }
                }
            }
        }
    }
}

@Composable
private fun StepRow(step: Step.Single, detailed: Boolean) {
    val colors = BaoTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).background(if (step.kind.running) colors.accent else colors.walk, CircleShape))
        Column(Modifier.weight(1f)) {
            Text(step.instruction ?: step.kind.label, color = colors.ink, style = MaterialTheme.typography.titleMedium)
            val targets = if (detailed) stepTargets(step) else null
            if (targets != null) {
                Text(targets, color = colors.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        Text(stepAmount(step), color = colors.ink, style = MaterialTheme.typography.labelLarge)
    }
}
