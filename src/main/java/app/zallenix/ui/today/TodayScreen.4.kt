package app.zallenix.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.zallenix.backend.Streak
import app.zallenix.celebration.ProgressRing
import app.zallenix.celebration.Sparkles
import app.zallenix.celebration.StreakChip
import app.zallenix.components.BaoIcon
import app.zallenix.components.SectionLabel
import app.zallenix.core.Day
import app.zallenix.theme.BaoColors
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// Body of the week card: the week label with the streak chip, the progress ring,
// the day dots and the summary line.
@Composable
private fun ColumnScope.WeekCardContent(
    days: List<Day>,
    doneCount: Int,
    weekDone: Boolean,
    streak: Streak,
    celebrate: Boolean,
    sparkleSeed: String,
    revealed: MutableState<Boolean>,
    today: LocalDate,
    colors: BaoColors,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight pushes the streak chip to the row's end.
        Box(Modifier.weight(1f)) {
            SectionLabel(if (weekDone) "Week complete" else "This week")
        }
        // The chip is hidden while runs is zero or less.
        if (streak.runs > 0) {
            StreakChip(streak.runs)
        }
    }

    Spacer(Modifier.height(16.dp))

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The ring stays at 0 until revealed flips to true, so the fill starts from empty. The
            // isNotEmpty check avoids dividing by zero. For example, 3 done of 5 days gives 0.6.
            ProgressRing(
                progress = if (revealed.value && days.isNotEmpty()) doneCount.toFloat() / days.size else 0f,
                size = 84.dp,
                strokeWidth = 8.dp,
                progressColor = if (weekDone) colors.accent else colors.sage,
            ) {
                if (weekDone) {
                    BaoIcon("check", tint = colors.accent, modifier = Modifier.size(32.dp))
                } else {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // "lnum" asks for lining figures, so the count sits on the baseline.
                        Text(
                            doneCount.toString(),
                            style = MaterialTheme.typography.headlineMedium.copy(
                                fontFeatureSettings = "lnum",
                            ),
                            color = colors.ink,
                        )
                        Text(
                            "of ${days.size}",
                            style = MaterialTheme.typography.labelSmall,
                            color = colors.muted,
                        )
                    }
                }
            }
            // Sparkles appear only with celebrate and after the reveal. matchParentSize overlays
            // them on the ring without enlarging the box.
            if (celebrate && revealed.value) {
                Sparkles(modifier = Modifier.matchParentSize(), seed = sparkleSeed)
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                days.forEach { day ->
                    val isToday = day.date == today
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier
                            .size(28.dp)
                            .background(
                                when {
                                    // A day that is both done and skipped shows as done, because
                                    // the done branch is checked first.
                                    day.done -> colors.sage
                                    day.skipped -> colors.border
                                    else -> colors.paper
                                },
                                CircleShape,
                            )
                            .border(
                                width = if (isToday && !day.done) 2.dp else 1.dp,
                                color = when {
                                    // The thicker accent ring marks today only while it is still
                                    // open. Once done, today looks like any other done day.
                                    isToday && !day.done -> colors.accent
                                    day.done -> colors.sage
                                    else -> colors.border
                                },
                                shape = CircleShape,
                            ),
                    ) {
                        if (day.done) {
                            BaoIcon("check", tint = colors.surface, modifier = Modifier.size(14.dp))
                        } else {
                            // "EEEEE" is the narrow day name, one letter such as "M" for Monday.
                            // Locale.UK keeps these English letters whatever the device locale is.
                            Text(
                                day.date.format(DateTimeFormatter.ofPattern("EEEEE", Locale.UK)),
                                style = MaterialTheme.typography.labelSmall,
                                color = if (isToday) colors.accentStrong else colors.muted,
                            )
                        }
                    }
                }
            }
            Text(
                when {
                    // Branch order matters: a complete week wins, then an untouched week shows the
                    // total. For example, 5 days with 3 done reads "2 to go."
                    weekDone -> "Every session done."
                    doneCount == 0 -> "${days.size} sessions this week."
                    // This case gives the singular wording instead of "1 to go."
                    days.size - doneCount == 1 -> "One to go."
                    else -> "${days.size - doneCount} to go."
                },
                style = MaterialTheme.typography.bodyMedium,
                color = colors.muted,
            )
        }
    }
}
