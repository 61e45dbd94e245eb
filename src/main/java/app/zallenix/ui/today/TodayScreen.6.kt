package app.zallenix.ui.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.zallenix.components.SecondaryButton

// Sheet content of the developer clock dialog: moves the clock offset (in minutes) by a day,
// a week or an hour, or jumps to a fixed hour of the day.
@Composable
private fun ColumnScope.DevClockDialogContent(onChanged: () -> Unit, offsetMinutes: MutableState<Long>) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Deltas are in minutes, so 1440 is one day (24 × 60).
        SecondaryButton("\u22121 day", { shift(onChanged, offsetMinutes, -1440L) }, modifier = Modifier.weight(1f))
        SecondaryButton("+1 day", { shift(onChanged, offsetMinutes, 1440L) }, modifier = Modifier.weight(1f))
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // 10080 is seven days of 1440 minutes; only the day step has a backward button.
        SecondaryButton("+1 week", { shift(onChanged, offsetMinutes, 10080L) }, modifier = Modifier.weight(1f))
        SecondaryButton("+1 hour", { shift(onChanged, offsetMinutes, 60L) }, modifier = Modifier.weight(1f))
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // atHour takes the offset state before the callback, the reverse of shift's argument
        // order; the hour uses a 24-hour clock, so 20 matches the 8 pm label.
        SecondaryButton("8 am", { atHour(offsetMinutes, onChanged, 8) }, modifier = Modifier.weight(1f))
        SecondaryButton("8 pm", { atHour(offsetMinutes, onChanged, 20) }, modifier = Modifier.weight(1f))
    }
}
