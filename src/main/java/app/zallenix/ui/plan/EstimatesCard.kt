/*
 * Shows predicted race times as a table, with one row per distance in today's estimates and one
 * column per point in time. The columns are built first as label-to-times pairs: today, then each
 * B race that falls strictly between today and race day, with times interpolated, then race day.
 * Without a race-day date, only the today column is built. The distance within 0.3 km of the
 * plan's goal is drawn in the accent colour, and a footer adds a confidence phrase before the
 * estimate's basis.
 */
package app.zallenix.ui.plan

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.zallenix.backend.RaceEstimates
import app.zallenix.components.BaoCard
import app.zallenix.components.Reveal
import app.zallenix.components.SectionLabel
import app.zallenix.components.shortDate
import app.zallenix.core.TrainingPlan
import app.zallenix.core.timeLabel
import app.zallenix.theme.BaoTheme

import java.time.LocalDate
import java.time.temporal.ChronoUnit

import kotlin.math.abs
import kotlin.ranges.coerceAtLeast

/** Today, B-race and race-day time predictions. */
@Composable
fun EstimatesCard(estimates: RaceEstimates, plan: TrainingPlan, today: LocalDate) {
    val race = estimates.raceDay
    val cols = buildList {
        add("Today" to estimates.today.distances.map { it.central })
        val raceDate = race?.date
        if (race != null && raceDate != null) {
            // Days from today to race day, floored at 1 so the division below never divides by
            // zero when race day is today or already past.
            val span = ChronoUnit.DAYS.between(today, raceDate).toDouble().coerceAtLeast(1.0)
            // Intermediate B races get their own column, interpolated between today and
            // race day by how far ahead they are.
            for (b in plan.bRaces.filter { it.date > today && it.date < raceDate }) {
                // Fraction of the way to race day; for example, a B race 40 days out with race day
                // 100 days out gives 0.4.
                val frac = ChronoUnit.DAYS.between(today, b.date) / span
                // Each value moves linearly from today's time toward race day's and is then
                // truncated, so 3000 and 2800 at 0.4 give 2920; a missing race-day entry falls
                // back to today's value and stays flat.
                val centrals = estimates.today.distances.mapIndexed { i, t ->
                    val rd = race.distances.getOrNull(i)?.central ?: t.central
                    (t.central + (rd - t.central) * frac).toInt()
                }
                add(shortDate(b.date) to centrals)
            }
            add("Race day" to race.distances.map { it.central })
        }
    }

    BaoCard {
        SectionLabel("Likely race times")
        Spacer(Modifier.height(10.dp))

        // Column header row.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Same weight as the name cell in each row, so header labels sit over their value
            // columns.
            Spacer(Modifier.weight(1.1f))
            cols.forEach { (label, _) ->
                Text(
                    label,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                    color = BaoTheme.colors.muted,
                )
            }
        }

        // Rows follow today's distances, and r indexes every column's list; a row is the goal row
        // when its km is within 0.3 of the plan distance.
        estimates.today.distances.forEachIndexed { r, current ->
            val isGoal = abs(current.km - plan.distanceKm) < 0.3
            Spacer(Modifier.height(8.dp))
            Reveal(index = r) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Text(
                        shortName(current.name),
                        modifier = Modifier.weight(1.1f),
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (isGoal) BaoTheme.colors.accentStrong else BaoTheme.colors.ink,
                    )
                    // A column whose list is shorter than today's shows a dash for the missing
                    // rows.
                    cols.forEach { (_, values) ->
                        Text(
                            values.getOrNull(r)?.let { timeLabel(it) } ?: "—",
                            modifier = Modifier.weight(1f),
                            textAlign = TextAlign.End,
                            maxLines = 1,
                            style = MaterialTheme.typography.titleSmall,
                            color = if (isGoal) BaoTheme.colors.accentStrong else BaoTheme.colors.ink,
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        // Any confidence string other than "good" or "fair" gets the roughest phrase.
        val spread = when (estimates.today.confidence) {
            "good" -> "Fairly confident."
            "fair" -> "Getting there."
            else -> "A rough guess for now."
        }
        Text(
            "$spread ${estimates.today.basis}",
            style = MaterialTheme.typography.bodySmall,
            color = BaoTheme.colors.muted
        )
    }
}

/**
 * Only "half marathon", in any letter case, is shortened; every other name is returned unchanged.
 */
private fun shortName(name: String) =
    when (name.lowercase()) { "half marathon" -> "Half"; else -> name }
