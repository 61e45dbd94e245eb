/*
 * Turns dates and Session values into display labels and theme tints, and draws the shared Compose
 * headings, cards, rows, switches and metrics in BaoTheme colours. Names flow from sessionName
 * into subtitleUnderMetric. SessionMetric reads the session's RunTimeline segments to choose
 * between a distance and a minutes figure, then passes the two strings to BigMetric. The
 * interactive composables hold no selection or toggle state: callers pass it in and get taps back
 * through callbacks, and SelectionCard remembers only an interaction source.
 */
package app.zallenix.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import app.zallenix.core.RunTimeline
import app.zallenix.core.Session
import app.zallenix.core.SessionKind
import app.zallenix.core.distanceLabel
import app.zallenix.theme.BaoTheme
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Day of month without padding, then the short month name, always in the UK locale whatever the
 * device language, so single-digit days get no leading zero.
 */
fun shortDate(date: LocalDate): String =
    date.format(DateTimeFormatter.ofPattern("d MMM", Locale.UK))

/**
 * Full weekday name, fixed to the UK locale like shortDate.
 */
fun dayLabel(date: LocalDate): String =
    date.format(DateTimeFormatter.ofPattern("EEEE", Locale.UK))

/** What a session is called. */
fun sessionName(session: Session): String =
    when {
        // The first matching branch wins, so a 5,000 m course is named by kind even if it also has
        // a stage or a gentle-restart title. Without a match the name is the text after the first
        // " · ", or the whole title if there is none; "Week 2 · Easy 3 km" gives "Easy 3 km".
        session.courseDistanceMeters == 5_000 -> "parkrun · ${session.kind.label}"
        session.stage != null -> "Run & walk"
        // Case-sensitive substring test, so a lower-case "gentle restart" title falls through to
        // the separator rule.
        session.title.contains("Gentle restart") -> "A gentle restart"
        else -> session.title.substringAfter(" · ", session.title)
    }

/**
 * Two kinds get hand-written labels, and the rest come from the enum name. STRIDES becomes
 * "Strides". TIME_ON_FEET would become "Time on feet" by that rule, which is why it is listed
 * explicitly.
 */
fun sessionKindLabel(kind: SessionKind): String =
    when (kind) {
        SessionKind.RUN_WALK -> "Run & walk"
        SessionKind.TIME_ON_FEET -> "Time on your feet"
        else -> kind.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
    }

/**
 * A course distance of any length takes the butter tint ahead of the kind, so a course session
 * matches RACE whatever its kind.
 */
@Composable
fun sessionTint(session: Session): Color =
    if (session.courseDistanceMeters != null) BaoTheme.colors.butter else sessionTint(session.kind)

/**
 * Kinds not listed fall back to the accent colour.
 */
@Composable
fun sessionTint(kind: SessionKind): Color =
    when (kind) {
        SessionKind.EASY, SessionKind.STRIDES -> BaoTheme.colors.sage
        SessionKind.RUN_WALK, SessionKind.TIME_ON_FEET, SessionKind.WALK -> BaoTheme.colors.walk
        SessionKind.LONG -> BaoTheme.colors.blue
        SessionKind.RACE -> BaoTheme.colors.butter
        else -> BaoTheme.colors.accent
    }

@Composable
fun ScreenHeading(label: String, title: String, body: String? = null) {
    // The body Text is left out when body is null, so no empty 10dp gap follows the headline.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionLabel(label)
        Headline(title)
        if (body != null) {
            Text(body, color = BaoTheme.colors.muted, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

@Composable
fun BigMetric(value: String, unit: String, modifier: Modifier = Modifier) {
    // In a FlowRow the unit wraps under a wide number instead of clipping. Bottom alignment plus
    // the unit's 5dp bottom padding keeps the smaller italic unit near the number's lower edge.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp),
        itemVerticalAlignment = Alignment.Bottom,
    ) {
        Text(value, color = BaoTheme.colors.ink, style = MaterialTheme.typography.displayLarge)
        Text(
            unit,
            color = BaoTheme.colors.accentStrong,
            style = MaterialTheme.typography.titleLarge.copy(fontStyle = FontStyle.Italic),
            modifier = Modifier.padding(bottom = 5.dp),
        )
    }
}

@Composable
fun SelectionCard(
    title: String,
    detail: String? = null,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = BaoTheme.colors
    // One remembered source feeds both pressFeedback and selectable, and the default indication is
    // off, so the 0.98 press scale is the only press effect and it sees the same presses the click
    // handler does.
    val interactionSource = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(18.dp)
    // Background and border come after the click modifiers and padding comes last, so the tinted
    // shape fills the whole card and the 16dp inset sits inside the border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressFeedback(interactionSource, shape, 0.98f)
            .selectable(
                selected = selected,
                interactionSource = interactionSource,
                indication = null,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .background(if (selected) colors.sageContainer else colors.surface, shape)
            .border(1.dp, if (selected) colors.sage else colors.border, shape)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = colors.ink, style = MaterialTheme.typography.titleMedium)
            if (detail != null) {
                Text(detail, color = colors.muted, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // A radio-style dot: filled ink with a paper check when selected, a border-coloured
        // outline and transparent fill otherwise.
        Box(
            modifier = Modifier
                .size(22.dp)
                .border(1.dp, if (selected) colors.ink else colors.border, CircleShape)
                .background(if (selected) colors.ink else Color.Transparent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                BaoIcon("check", colors.paper, Modifier.size(14.dp))
            }
        }
    }
}

@Composable
fun SettingRow(
    title: String,
    detail: String,
    icon: String,
    onClick: () -> Unit,
    destructive: Boolean = false,
) {
    val colors = BaoTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .tactileClick(RoundedCornerShape(12.dp), pressedScale = 0.99f, onClick = onClick)
            .padding(vertical = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // destructive recolours only the icon and title to the error colour; the detail text and
        // chevron stay muted.
        BaoIcon(icon, if (destructive) colors.error else colors.muted)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                title,
                color = if (destructive) colors.error else colors.ink,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(detail, color = colors.muted, style = MaterialTheme.typography.bodyMedium)
        }
        BaoIcon("right", colors.muted, Modifier.size(18.dp))
    }
}

/** A labelled switch. The row itself is the hit target, so tapping anywhere on it toggles the switch. */
@Composable
fun SwitchRow(
    title: String,
    detail: String,
    icon: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    val colors = BaoTheme.colors
    // A tap anywhere on the row sends the negation of the current checked value. The caller must
    // feed the new value back through checked, or the next tap sends the same value again.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .tactileClick(
                RoundedCornerShape(12.dp),
                role = Role.Switch,
                pressedScale = 0.99f,
                onClick = { onChange(!checked) },
            )
            .padding(vertical = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BaoIcon(icon, if (checked) colors.accentStrong else colors.muted)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, color = colors.ink, style = MaterialTheme.typography.titleMedium)
            Text(detail, color = colors.muted, style = MaterialTheme.typography.bodyMedium)
        }
        // The switch gets onChange directly, so a tap on the switch reports Material's new value,
        // and the row's own handler also flips checked.
        BaoSwitch(checked = checked, onChange = onChange)
    }
}

/** Material 3 switch in Bao's colours. */
@Composable
fun BaoSwitch(
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = BaoTheme.colors
    // On, the switch shows a surface thumb on an accent track. Off, it shows a muted thumb and
    // border on a paper track, with the icon drawn in paper so it blends in.
    Switch(
        checked = checked,
        onCheckedChange = onChange,
        modifier = modifier,
        colors = SwitchDefaults.colors(
            checkedThumbColor = colors.surface,
            checkedTrackColor = colors.accent,
            checkedBorderColor = colors.accent,
            checkedIconColor = colors.accent,
            uncheckedThumbColor = colors.muted,
            uncheckedTrackColor = colors.paper,
            uncheckedBorderColor = colors.muted,
            uncheckedIconColor = colors.paper,
        ),
    )
}

@Composable
fun QuietBack(label: String = "Back", onBack: () -> Unit) {
    // Zero content padding keeps the arrow flush with the screen edge, while the 48dp minimum
    // height keeps a full-size touch target.
    TextButton(
        onClick = onBack,
        contentPadding = PaddingValues(0.dp),
        modifier = Modifier.heightIn(min = 48.dp),
    ) {
        BaoIcon("left", BaoTheme.colors.muted, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, color = BaoTheme.colors.muted, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * The headline figure for a session.
 *
 * A metered plan shows distance ("5.1 km"); everything else shows minutes.
 */
@Composable
fun SessionMetric(session: Session) {
    val segments = RunTimeline.of(session.steps)
    // Metered needs at least one segment, and every running segment must have meters. If no
    // segment is running, all() on the empty list is true, so a non-empty timeline with no running
    // segments still counts as metered.
    val metered = segments.isNotEmpty() && segments.filter { it.kind.running }.all { it.meters != null }
    val km = session.estimatedDistanceKm
    // A metered session without an estimated distance still falls back to minutes.
    if (metered && km != null) {
        // Splits only at the first space, so "5.1 km" gives "5.1" and "km". A label with no space
        // gives an empty unit string.
        val parts = distanceLabel(km).split(" ", limit = 2)
        BigMetric(parts[0], parts.getOrElse(1) { "" })
    } else {
        BigMetric(session.minutes.toString(), "min")
    }
}

/** The session name, with a trailing distance replaced by "run" when the session has an estimated distance. */
fun subtitleUnderMetric(session: Session): String {
    val name = sessionName(session)
    // Removes a trailing number plus km or mi and the spaces around it, only at the end. "Easy 3
    // km" becomes "Easy", then "Easy run". A distance in the middle of the name is kept.
    val stripped = name.replace(Regex("""\s*[\d.]+\s*(km|mi)$"""), "")
    // If nothing was removed, or the session has no estimated distance, the full name comes back
    // unchanged, distance and all.
    return if (stripped != name && session.estimatedDistanceKm != null) "$stripped run" else name
}
