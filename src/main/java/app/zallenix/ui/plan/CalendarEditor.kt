/*
 * Draws the training plan as one scrolling calendar, from the week before the plan starts to the
 * week after it ends, and lets a run be dragged from one day to another. Week headings and day
 * rows come from AppState, and the view model loads each week's plan days as those rows scroll
 * into view. A long-press on a card sets the dragged date and the pointer, each drag step moves
 * the pointer, and the release looks up the day row under the pointer and calls vm.move if that
 * day is an allowed target. The pointer, the row bounds and the list bounds are all kept in root
 * coordinates so they can be compared directly. The parkrun panels send the user's choice for a
 * parkrun date to vm.parkrunDay.
 */
package app.zallenix.ui.plan

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import app.zallenix.backend.ParkrunSpecial
import app.zallenix.components.BaoIcon
import app.zallenix.components.PrimaryButton
import app.zallenix.components.QuietBack
import app.zallenix.components.SecondaryButton
import app.zallenix.components.Sfx
import app.zallenix.components.rememberSound
import app.zallenix.components.sessionTint
import app.zallenix.components.tactileClick
import app.zallenix.core.Coach
import app.zallenix.core.Day
import app.zallenix.core.TrainingPlan
import app.zallenix.core.Units
import app.zallenix.core.distanceLabel
import app.zallenix.data.AppState
import app.zallenix.data.AppViewModel
import app.zallenix.data.daysFor
import app.zallenix.data.plannedDay
import app.zallenix.navigation.LocalNavigator
import app.zallenix.theme.BaoTheme
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.isActive
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The plan calendar: a continuous list of days, week by week. Each day is a row
 * with a date chip and, when there's a run, a card. Click a run to open its day;
 * press-and-hold to drag it onto another day.
 */
@Composable
fun CalendarEditor(
    state: AppState,
    vm: AppViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = BaoTheme.colors
    val haptic = LocalHapticFeedback.current
    val nav = LocalNavigator.current
    val play = rememberSound()
    val scope = rememberCoroutineScope()
    // With no profile or no plan the function returns before drawing anything, so the screen stays
    // empty.
    val plan = state.profile?.plan ?: return
    // The list starts one week before the week that holds the plan start, giving a lead-in week
    // above the first planned day.
    val anchor = Coach.weekStart(plan.start).minusWeeks(1)
    // An open-ended plan is shown up to 26 weeks past today.
    val finish = plan.end ?: state.today.plusWeeks(26)
    // This counts the weeks from the anchor to the week after the finish, inclusive. For a plan
    // that starts and ends in week W, the anchor is W-1 and the end is W+1, so there are 2 weeks
    // between them plus 1, which gives 3 weeks. The floor of 1 stops a finish date before the
    // anchor from giving a zero or negative count.
    val weekCount = maxOf(
        (ChronoUnit.WEEKS.between(anchor, Coach.weekStart(finish).plusWeeks(1)) + 1).toInt(),
        1,
    )
    // Today's week as a list week index, clamped so a date before the anchor maps to week 0 and
    // one past the finish maps to the last week.
    val currentWeek = ChronoUnit.WEEKS.between(anchor, Coach.weekStart(state.today)).toInt()
        .coerceIn(0, weekCount - 1)

    // Parkrun specials, indexed by date.
    val specialsByDate = (state.snapshot?.parkrunSpecials ?: emptyList()).associateBy { it.date }

    // The continuous list: per week, a sticky heading then its 7 day rows. One
    // week is 8 tall (head + 7 days); week w starts at index 8w.
    val weekHeight = 8
    // The list opens at the current week's heading. For example, current week 3 starts at item 24.
    val listState = rememberLazyListState(currentWeek * weekHeight)

    // Load the plan days of the weeks whose rows are in view.
    val visibleWeeks by remember {
        // Dividing an item index by 8 maps both a heading and its day rows to the same week. This
        // only holds because the parkrun panel sits inside its day's item rather than being an
        // item of its own. derivedStateOf lets the effect below restart only when the set of
        // visible weeks changes, not on every scroll frame.
        derivedStateOf { listState.layoutInfo.visibleItemsInfo.map { it.index / weekHeight }.toSet() }
    }
    LaunchedEffect(visibleWeeks) {
        // Each restart asks for every week in view again, so ensureWeek is called for weeks that
        // were already visible before.
        for (w in visibleWeeks) vm.ensureWeek(anchor.plusWeeks(w.toLong()))
    }

    // Where each day's row sits on screen, so a drop can find the day under the pointer.
    val rowBounds = remember { mutableStateMapOf<LocalDate, Rect>() }

    // The date whose run is being carried, or null. It decides whether user scrolling is off,
    // whether the edge auto-scroll runs, which rows are dimmed and whether the floating card is
    // drawn.
    var dragging by remember { mutableStateOf<LocalDate?>(null) }
    // The pointer in root coordinates. It is set when the drag starts and then moved by each drag
    // delta.
    var pointer by remember { mutableStateOf(Offset.Zero) }
    // The list's on-screen area, for the edge auto-scroll.
    var listBounds by remember { mutableStateOf(Rect.Zero) }

    // The days the dragged run may move to.
    val sourceMoves = dragging?.let { plannedDay(state, it)?.canMoveTo ?: emptyList() } ?: emptyList()

    // The day under the pointer while dragging.
    val hoverTarget = if (dragging != null)
        // Pointer and row bounds are both in root coordinates. Rows still in the list keep their
        // last reported bounds here.
        rowBounds.entries.firstOrNull { it.value.contains(pointer) }?.key
    else null

    // While dragging a card near the top/bottom edge, keep the list scrolling
    // (faster the closer the pointer).
    LaunchedEffect(dragging) {
        // The loop restarts whenever the dragged date changes and ends once it becomes null. Each
        // pass scrolls at most one step and then waits about one frame.
        while (dragging != null && isActive) {
            val band = 100f
            val top = listBounds.top
            val bottom = listBounds.bottom
            val dy = pointer.y
            val step = when {
                // Speed grows linearly inside the 100 px band at each edge, up to 25 px per pass.
                // With the list top at 200 and the pointer at 230, the band minus 30 is 70,
                // divided by 4 gives 17.5, so the list scrolls up 17.5 px. A pointer above the top
                // is capped at the full band.
                dy < top + band -> -(((band - (dy - top)).coerceIn(0f, band)) / 4f)
                dy > bottom - band -> ((band - (bottom - dy)).coerceIn(0f, band)) / 4f
                else -> 0f
            }
            // The rows slide under a pointer that is not moving, and their new bounds then change
            // which day is hovered.
            if (step != 0f) listState.scrollBy(step)
            delay(16)
        }
    }

    // The list and the floating card are stacked in one Box, so the carried run can be drawn above
    // every row.
    Box(modifier.fillMaxSize().background(c.paper)) {
        Column(Modifier.fillMaxSize()) {
            // Quiet-back row with a "Today" button when the list is away from the current week.
            Row(
                Modifier.fillMaxWidth()
                    .padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 0.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                QuietBack("Plan", onBack)
                Spacer(Modifier.weight(1f))
                // Whether the list's top is at (or just before) the current week.
                val todayOnScreen by remember {
                    // The button is hidden while the top visible item lies in the current week or
                    // the week before it. With current week 5, first visible items 32 through 47
                    // fall in week 4 or 5.
                    derivedStateOf { listState.firstVisibleItemIndex / weekHeight in currentWeek - 1..currentWeek }
                }
                if (!todayOnScreen) {
                    // The scroll runs in the composition's coroutine scope, because an animated
                    // list scroll has to suspend.
                    TextButton(onClick = { scope.launch { scrollToThisWeek(listState, currentWeek) } }) {
                        Text("Today", color = c.accentStrong, style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
            Text(
                "Your calendar",
                color = c.ink,
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.padding(horizontal = 20.dp),
            )
            Text(
                "Hold a run and drag it to another day.",
                color = c.muted,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = 20.dp).padding(top = 2.dp, bottom = 8.dp),
            )

            // With user scrolling turned off during a drag, the long-press gesture and the list do
            // not both react to the same pointer. The auto-scroll loop's scrollBy still moves the
            // list, because it drives the state directly.
            LazyColumn(
                state = listState,
                // Record the list's bounds in root coordinates, so they compare
                // with the rows' bounds and the drag pointer.
                modifier = Modifier.weight(1f).fillMaxWidth()
                    .onGloballyPositioned { listBounds = it.boundsInRoot() },
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                // User scrolling is off while a run is being dragged.
                userScrollEnabled = dragging == null,
            ) {
                // Every week adds exactly one heading and seven day items. The whole list's index
                // arithmetic relies on that count of 8.
                for (w in 0 until weekCount) {
                    val weekStart = anchor.plusWeeks(w.toLong())
                    // Sticky week heading, then the week's seven days.
                    stickyHeader(key = "w$w") {
                        WeekHeading(weekStart, daysFor(state, weekStart))
                    }
                    // Keying each day by its epoch day keeps a row's remembered card origin and
                    // its disposal effect attached to that date as the list changes.
                    items(7, key = { weekStart.plusDays(it.toLong()).toEpochDay() }) { i ->
                        val date = weekStart.plusDays(i.toLong())
                        // When the state has no entry for the date, day stays null and the row
                        // shows a rest stripe.
                        val day = daysFor(state, weekStart).firstOrNull { it.date == date }
                        Column {
                            // A row that leaves the list takes its bounds with it, so a drop
                            // never lands on a day that is no longer under the pointer.
                            DisposableEffect(date) { onDispose { rowBounds.remove(date) } }
                            // These are the moves allowed from this row's own day. An empty list
                            // makes the card clickable but not draggable.
                            val targets = plannedDay(state, date)?.canMoveTo ?: emptyList()
                            DayRow(
                                date = date,
                                day = day,
                                plan = plan,
                                today = state.today,
                                hasParkrun = specialsByDate[date] != null,
                                dragging = dragging,
                                isReachable = date in sourceMoves,
                                isDropHere = hoverTarget == date && date in sourceMoves,
                                hasMoves = targets.isNotEmpty(),
                                rowModifier = Modifier.onGloballyPositioned { rowBounds[date] = it.boundsInRoot() },
                                onPick = { origin ->
                                    dragging = date; pointer = origin
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    play(Sfx.TAP)
                                },
                                onDrag = { delta -> pointer = pointer + delta },
                                onDrop = { released ->
                                    // A cancelled drag only puts the run back.
                                    val from = dragging; dragging = null
                                    val to = hoverTarget.takeIf { released }
                                    if (from != null && to != null && to in sourceMoves) {
                                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                        play(Sfx.TAP)
                                        // The move is sent as a date pair: the source day and the
                                        // day it was dropped on.
                                        vm.move(from, to)
                                    }
                                },
                                onOpen = { nav.openDay(date) },
                            )
                            // The parkrun that falls on this day, if any.
                            specialsByDate[date]?.let { ParkrunOffer(it, vm) }
                        }
                    }
                }
            }
        }

        // The run being carried, floating under the pointer.
        val held = dragging
        // If the carried date has no planned day, no floating card is drawn, but the drag state
        // still stays active.
        if (held != null) {
            plannedDay(state, held)?.day?.let { d ->
                val density = LocalDensity.current
                RunCard(
                    d,
                    Modifier
                        .zIndex(1f)
                        .width(240.dp)
                        .offset {
                            with(density) {
                                // Subtracting 120 dp, half of the 240 dp width, centres the card
                                // across the pointer, and its top sits 30 dp above the pointer.
                                IntOffset((pointer.x - 120.dp.toPx()).toInt(), (pointer.y - 30.dp.toPx()).toInt())
                            }
                        }
                        .graphicsLayer {
                            // A slight enlargement and tilt make the carried card read as lifted.
                            scaleX = 1.04f; scaleY = 1.04f; rotationZ = -1.5f
                        }
                        .shadow(14.dp, RoundedCornerShape(14.dp)),
                    highlighted = true,
                )
            }
        }
    }
}

/** Sticky heading for a week: its start date and a quiet run/distance summary,
 *  on the paper background. */
@Composable
private fun WeekHeading(weekStart: LocalDate, days: List<Day>) {
    val c = BaoTheme.colors
    // Only days with a session count as runs. Rest days have no session and are skipped.
    val sessions = days.mapNotNull { it.session }
    // Sessions without an estimate add zero, so the total can be 0 even when there are runs.
    val km = sessions.sumOf { it.estimatedDistanceKm ?: 0.0 }
    Row(
        Modifier
            .fillMaxWidth()
            .background(c.paper)
            .padding(top = 14.dp, bottom = 6.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(
            "Week of " + weekStart.format(DateTimeFormatter.ofPattern("d MMMM", Locale.UK)),
            color = c.ink,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.weight(1f),
        )
        if (sessions.isNotEmpty()) {
            val runs = "${sessions.size} " + if (sessions.size == 1) "run" else "runs"
            // The distance part is left out when the total is zero. For example, two runs without
            // estimates show only "2 runs". Otherwise the total is converted with Units.of and
            // rounded to a whole number.
            val dist = if (km > 0) " · ${Math.round(Units.of(km))} ${Units.short}" else ""
            Text(runs + dist, color = c.muted, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** One day in the flow: a date chip on the left, the run card (or "Rest") on the right. */
@Composable
private fun DayRow(
    date: LocalDate,
    day: Day?,
    plan: TrainingPlan,
    today: LocalDate,
    hasParkrun: Boolean,
    dragging: LocalDate?,
    isReachable: Boolean,
    isDropHere: Boolean,
    hasMoves: Boolean,
    rowModifier: Modifier,
    onPick: (Offset) -> Unit,
    onDrag: (Offset) -> Unit,
    onDrop: (released: Boolean) -> Unit,
    onOpen: () -> Unit = {},
) {
    val c = BaoTheme.colors
    // The plan range is inclusive at both ends, and a plan with no end counts every day from the
    // start onward as in plan.
    val inPlan = !date.isBefore(plan.start) && (plan.end == null || !date.isAfter(plan.end))
    // Dim days that can't take the dragged run and days outside the plan; lift
    // the hovered drop target.
    val dayAlpha by animateFloatAsState(
        if (dragging != null && !isReachable && dragging != date) 0.30f else if (!inPlan) 0.45f else 1f, label = "fade")
    // The hovered drop target springs up to 2 percent larger, with low damping so it bounces
    // slightly.
    val lift by animateFloatAsState(
        if (isDropHere) 1.02f else 1f,
        spring(dampingRatio = 0.5f, stiffness = 500f), label = "lift")

    Row(
        rowModifier.fillMaxWidth().padding(vertical = 3.dp)
            .graphicsLayer { scaleX = lift; scaleY = lift }
            .alpha(dayAlpha),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Date chip — today gets the accent.
        Column(Modifier.width(44.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                date.format(DateTimeFormatter.ofPattern("EEE", Locale.UK)).uppercase(),
                color = if (date == today) c.accentStrong else c.muted,
                style = MaterialTheme.typography.labelSmall,
            )
            Box(
                Modifier.size(34.dp).background(if (date == today) c.accent else Color.Transparent, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "${date.dayOfMonth}",
                    color = if (date == today) c.surface else when {
                        date.isBefore(today) -> c.muted
                        else -> c.ink
                    },
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }

        // The run card, or an empty "rest" stripe. Reachable days get a gentle tint.
        val card = Modifier
            .weight(1f)
            .border(
                if (isDropHere) 2.dp else 1.dp,
                when {
                    isDropHere -> c.accent
                    isReachable -> c.sage
                    else -> Color.Transparent
                },
                RoundedCornerShape(14.dp),
            )
        if (day?.session != null) {
            // The gesture block is keyed only on the date, so it is not restarted when new lambdas
            // arrive. These holders let it call the latest callbacks, which see the current hover
            // target.
            val pick by rememberUpdatedState(onPick)
            val drag by rememberUpdatedState(onDrag)
            val drop by rememberUpdatedState(onDrop)
            // The card's position on screen, to turn the drag start into an
            // absolute position for the overlay.
            var origin by remember { mutableStateOf(Offset.Zero) }
            // The source card fades to a ghost while its copy floats under the pointer.
            var cardModifier = card.alpha(if (dragging == date) 0.25f else 1f)
                .onGloballyPositioned { origin = it.boundsInRoot().topLeft }
                .tactileClick(pressedScale = 0.98f, shape = RoundedCornerShape(14.dp), onClick = onOpen)
            // No drag when the day has nowhere to move to.
            if (hasMoves) {
                // The drag start offset is local to the card, so adding the card's root origin
                // gives the root pointer. Consuming each change keeps the list from handling the
                // same movement.
                cardModifier = cardModifier.pointerInput(date) {
                    detectDragGesturesAfterLongPress(
                        onDragStart = { o -> pick(origin + o) },
                        onDragEnd = { drop(true) },
                        onDragCancel = { drop(false) },
                        onDrag = { change, delta ->
                            change.consume(); drag(delta)
                        },
                    )
                }
            }
            // A planned day that also has a parkrun gets a flag on its card.
            RunCard(day, cardModifier, flagged = hasParkrun)
        } else {
            // The empty stripe turns into a tinted "Drop here" target on days the carried run may
            // move to.
            Row(
                card.heightIn(min = 44.dp)
                    .background(if (isReachable) c.sage.copy(alpha = 0.14f) else Color.Transparent, RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (isReachable) "Drop here" else "Rest",
                    color = if (isReachable) c.accentStrong else c.muted.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A flag on rest days that have a local parkrun, so it isn't missed.
                if (hasParkrun) {
                    Spacer(Modifier.width(8.dp))
                    BaoIcon("flag", c.butter, Modifier.size(14.dp))
                }
            }
        }
    }
}

/** A compact run card: a tinted left bar, the run as the headline, and a quiet
 *  detail line. */
@Composable
private fun RunCard(
    day: Day,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    flagged: Boolean = false,
) {
    val c = BaoTheme.colors
    // A day without a session draws nothing.
    val sess = day.session ?: return
    val tint = sessionTint(sess)
    Row(
        modifier
            .height(IntrinsicSize.Min)
            .alpha(if (day.skipped) 0.5f else 1f)
            .clip(RoundedCornerShape(14.dp))
            .background(c.surface)
            .border(1.dp, if (highlighted) tint else c.border, RoundedCornerShape(14.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(5.dp).fillMaxHeight().background(tint))
        Column(Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 10.dp)) {
            Text(
                if (sess.courseDistanceMeters != null) "parkrun"
                else sess.title.substringAfter(" · "),
                color = c.ink,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
            )
            val detail = listOfNotNull(
                if (sess.courseDistanceMeters != null) distanceLabel(5.0) else "${sess.minutes} min",
                day.movedFrom?.let { "moved from ${it.format(DateTimeFormatter.ofPattern("EEE d", Locale.UK))}" },
                if (day.skipped) "skipped" else null,
            ).joinToString(" · ")
            Text(
                detail, color = c.muted, style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
            )
        }
        if (flagged) {
            BaoIcon("flag", c.butter, Modifier.padding(end = 6.dp).size(14.dp))
        }
        if (day.done) {
            // Done: a tick on a sage circle.
            Box(
                Modifier.padding(end = 12.dp).size(22.dp).background(c.sage, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                BaoIcon("check", c.surface, Modifier.size(13.dp))
            }
        }
    }
}

/** A local parkrun that falls on a day, with the choices for it. */
@Composable
fun ParkrunOffer(special: ParkrunSpecial, vm: AppViewModel, onDone: () -> Unit = {}) {
    val c = BaoTheme.colors
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .background(c.butterContainer.copy(alpha = 0.6f), RoundedCornerShape(16.dp))
            .border(1.dp, c.butter, RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BaoIcon("flag", c.accentStrong, Modifier.size(16.dp))
            Text(
                "${special.name} parkrun",
                style = MaterialTheme.typography.titleSmall,
                color = c.ink,
                modifier = Modifier.weight(1f),
            )
            // Only a parkrun the user is already running offers the opt-out, which passes true as
            // the third argument to parkrunDay.
            if (special.status == "planned") {
                TextButton(
                    onClick = { vm.parkrunDay(special.date, null, true) },
                    contentPadding = PaddingValues(0.dp),
                ) {
                    Text("Not running this week? Let us know", color = c.muted, style = MaterialTheme.typography.labelMedium)
                    BaoIcon(
                        "chevronRight", c.muted, Modifier.padding(start = 2.dp).size(12.dp),
                    )
                }
            }
        }
        ParkrunChoices(special, vm, onDone)
    }
}

/** The choices for a parkrun day, depending on its status. */
@Composable
fun ParkrunChoices(special: ParkrunSpecial, vm: AppViewModel, onDone: () -> Unit = {}) {
    val c = BaoTheme.colors
    // The status string picks one of three forms: already planned, a run that can become the
    // parkrun, or any other status, which gets the replacement choices.
    when (special.status) {
        "planned" -> Text(
            "You're running it. Enjoy the atmosphere.",
            color = c.muted, style = MaterialTheme.typography.bodyMedium,
        )
        "run" -> PrimaryButton(
            "Make this run a parkrun",
            { vm.parkrunDay(special.date, null); onDone() },
            modifier = Modifier.fillMaxWidth(),
        )
        else -> {
            Text(
                "Run it in place of one of that week's runs, or as an extra.",
                color = c.muted, style = MaterialTheme.typography.bodyMedium,
            )
            // At most three replaceable runs are offered. Each button's label is built from the
            // weekday and a session name cut from the title: the text after " · " and before ":",
            // lowercased. For example, "A · Easy: 30 min" gives "easy".
            special.replaceable.take(3).forEach { (w, s) ->
                val day = w.format(DateTimeFormatter.ofPattern("EEEE", Locale.UK))
                val sess = s.substringAfter(" · ").substringBefore(":").lowercase()
                SecondaryButton(
                    "Instead of $day's $sess",
                    { vm.parkrunDay(special.date, w); onDone() },
                    Modifier.fillMaxWidth(),
                )
            }
            // Passing null as the day to replace adds the parkrun as an extra run instead of
            // swapping it for one.
            TextButton(
                onClick = { vm.parkrunDay(special.date, null); onDone() },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Run it as an extra", color = c.accentStrong, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
