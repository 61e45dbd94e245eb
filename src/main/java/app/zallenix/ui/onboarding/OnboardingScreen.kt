/*
 * Runs the setup wizard and converts its answers in both directions. OnboardingScreen keeps one
 * saveable WizardInput that every page edits through change(), and it moves between page ids taken
 * from wizardPages. On the finishing page it either holds the answers and swaps in the sign-in
 * composable, or saves them. PlanSummary asks the view model for a first-week preview of those
 * answers. answers() turns a WizardInput into the JSON object the backend reads, and wizardInput()
 * rebuilds a WizardInput from a saved Profile so an edit starts from the stored plan.
 */
package app.zallenix.ui.onboarding

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.health.connect.client.PermissionController
import app.zallenix.backend.PlanPreview
import app.zallenix.components.PrimaryButton
import app.zallenix.components.QuietBack
import app.zallenix.components.ScreenHeading
import app.zallenix.components.SectionLabel
import app.zallenix.components.SelectionCard
import app.zallenix.components.SwitchRow
import app.zallenix.components.dayLabel
import app.zallenix.components.sessionName
import app.zallenix.components.shortDate
import app.zallenix.core.Ability
import app.zallenix.core.Experience
import app.zallenix.core.Goal
import app.zallenix.core.KM_PER_MILE
import app.zallenix.core.PlanPreset
import app.zallenix.core.Profile
import app.zallenix.core.Targets
import app.zallenix.core.clock
import app.zallenix.core.goalChoices
import app.zallenix.core.short
import app.zallenix.data.AppState
import app.zallenix.data.AppViewModel
import app.zallenix.health.HealthPrivacyActivity
import app.zallenix.health.HealthReader
import app.zallenix.theme.BaoTheme
import java.time.DayOfWeek
import java.time.LocalDate
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The setup wizard: the pages the experience level gives ([wizardPages]), each checked by
 * [wizardError] before the next, ending on the plan's first week from the backend. Signed out
 * ([signIn] given), the answers are held and the sign-in screen follows, as it does at once for
 * "I already have an account"; signed in, the answers are saved. [editing] starts from the
 * profile, and [onClose] leaves the wizard.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OnboardingScreen(
    state: AppState,
    vm: AppViewModel,
    modifier: Modifier = Modifier,
    editing: Boolean = false,
    onClose: () -> Unit = {},
    signIn: (@Composable (onBack: () -> Unit) -> Unit)? = null,
) {
    // Saved across recreation and not keyed, so it is built once: from the profile when editing
    // and one exists, otherwise a blank WizardInput. Later profile changes do not reset it.
    var input by rememberSaveable { mutableStateOf(state.profile?.takeIf { editing }?.let(::wizardInput) ?: WizardInput()) }
    // Holds a page id, not a list index. step() finds the id in wizardPages, so ids missing from
    // that list are skipped.
    var page by rememberSaveable { mutableIntStateOf(0) }
    var signingIn by rememberSaveable { mutableStateOf(false) }
    // Uses plain remember, so a shown error is dropped when the screen is recreated and is checked
    // again on the next press.
    var error by remember { mutableStateOf<String?>(null) }
    // "end" or "benchmark" while the date dialog is open.
    var picking by rememberSaveable { mutableStateOf<String?>(null) }
    // Page 7: a permission request under way, then whether it granted anything.
    var connecting by rememberSaveable { mutableStateOf(false) }
    var granted by rememberSaveable { mutableStateOf<Boolean?>(null) }
    val context = LocalContext.current
    val permissions = rememberLauncherForActivityResult(PermissionController.createRequestPermissionResultContract()) {
        connecting = false
        // The result is the set of granted permissions, so any grant at all counts as granted.
        granted = it.isNotEmpty()
        vm.healthPermissionResult(it)
    }
    // Height, weight and resting heart rate from Health Connect fill page 2; an edited plan keeps the profile's.
    LaunchedEffect(state.health) {
        // Reruns on every new health state, replacing input with the prefilled copy.
        if (!editing) input = input.prefillHealth(state.health.weight?.value, state.health.height?.value, state.health.restingHeartRate?.value)
    }
    // Returning here, after the state and launcher are set up, keeps them alive while sign-in
    // shows and leaves the wizard's BackHandler unregistered. The sign-in's back clears signingIn,
    // and the wizard returns on the same page.
    if (signIn != null && signingIn) {
        signIn { signingIn = false }
        return
    }

    // This is the one path by which pages edit input; clearing the error lets any edit hide a
    // stale message.
    fun change(next: WizardInput) {
        input = next
        error = null
    }
    // The pages are read when a button is pressed: they follow the experience level chosen since.
    fun step(by: Int) = wizardPages(input.experience, editing).let { page = it[it.indexOf(page) + by] }
    fun back() {
        error = null
        if (page != 0) step(-1) else onClose()
    }
    fun next() {
        error = wizardError(input, state.today, page)
        if (error != null) return
        // Page 6 finishes wherever it sits in wizardPages. Every other page, page 7 included,
        // moves one step along that list.
        if (page != 6) step(1)
        else if (signIn != null) {
            vm.holdAnswers(input.answers())
            signingIn = true
        } else {
            vm.saveAnswers(input.answers())
            onClose()
        }
    }
    // Uses the same condition as the on-screen back control, so both agree. On a new setup's first
    // page, system back is left to other handlers.
    BackHandler(enabled = page != 0 || editing) { back() }

    Column(
        modifier.fillMaxSize().background(BaoTheme.colors.paper).padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Weight 1 gives the scrolling pages all spare height, which keeps the error and the
        // buttons pinned below them.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            if (page != 0 || editing) QuietBack(onBack = ::back)
            // Page 0 draws its own heading and page 7 gets none here, so page 1 shows only this
            // heading.
            if (page in 1..6) ScreenHeading(wizardSection(page), wizardTitle(page), wizardDescription(page))
            when (page) {
                0 -> {
                    ScreenHeading("Hello", "Running, made *yours*.", "Bao builds a plan around your days and how you run today.")
                    WelcomeNote("shoe", "A plan that fits", "Sessions on the days that work for you.")
                    WelcomeNote("heart", "Gentle by default", "Easier days when your body asks for them.")
                    SectionLabel("How do you run today?")
                    // withExperience changes what wizardPages returns, so the pages that follow
                    // depend on this choice.
                    Experience.entries.forEach { SelectionCard(it.label, it.explanation, input.experience == it) { change(input.withExperience(it)) } }
                    if (signIn != null) {
                        TextButton({ signingIn = true }, Modifier.fillMaxWidth(), content = ComposableSingletonsOnboardingScreen.haveAccountLabel)
                    }
                }
                // Beginners pick an ability here; everyone else gets the number form. The button
                // below switches to INTERMEDIATE, and the same page then recomposes as the form.
                2 -> if (input.experience == Experience.BEGINNER) {
                    Ability.entries.forEach { SelectionCard(abilityTitle(it), abilityDetail(it), input.ability == it) { change(input.withAbility(it)) } }
                    TextButton(
                        { change(input.withExperience(Experience.INTERMEDIATE)) }, Modifier.fillMaxWidth(),
                        content = ComposableSingletonsOnboardingPages.useIntermediateLabel,
                    )
                } else {
                    // This is a label only: values are kept as typed, and answers() passes the
                    // distances through km().
                    val unit = if (input.miles) "mi" else "km"
                    NumberField("Birth year", input.birthYear, "e.g. 1990") { change(input.copy(birthYear = it)) }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Height, weight and resting rate set Touched flags when typed; these are
                        // the three values prefillHealth receives.
                        NumberField("Height", input.height, "cm", Modifier.weight(1f)) { change(input.copy(height = it, heightTouched = true)) }
                        NumberField("Weight", input.weight, "kg", Modifier.weight(1f), decimal = true) { change(input.copy(weight = it, weightTouched = true)) }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        NumberField("Resting heart rate", input.resting, "bpm", Modifier.weight(1f)) { change(input.copy(resting = it, restingTouched = true)) }
                        NumberField("Max heart rate", input.max, "bpm", Modifier.weight(1f)) { change(input.copy(max = it)) }
                    }
                    NumberField("Weekly distance", input.weeklyKm, unit, decimal = true) { change(input.copy(weeklyKm = it)) }
                    NumberField("Longest recent run", input.longestKm, unit, decimal = true) { change(input.copy(longestKm = it)) }
                    NumberField("Easy pace per $unit", input.easyPace, if (input.miles) "e.g. 1030" else "e.g. 630") { change(input.copy(easyPace = it)) }
                    NumberField("A recent race or time trial", input.benchmarkTime, "e.g. 2530") { change(input.copy(benchmarkTime = it)) }
                    DistancePresets(input.benchmarkKm.toString(), { change(input.copy(benchmarkKm = it.toDouble())) })
                    TextButton({ picking = "benchmark" }) { Text(input.benchmarkDate?.let { "Result date: ${shortDate(it)}" } ?: "Choose the result date") }
                }
                3 -> {
                    // The goal options depend on the ability's minutes chosen on page 2.
                    goalChoices(input.ability.minutes).forEach { SelectionCard(goalTitle(it), goalDetail(it), input.goal == it) { change(input.copy(goal = it)) } }
                    // Hidden for MAINTAIN, but answers() still sends any distance already typed.
                    if (input.goal != Goal.MAINTAIN) {
                        NumberField("Distance", input.distance, "km", decimal = true) { change(input.copy(distance = it)) }
                        DistancePresets(input.distance, { change(input.copy(distance = it)) })
                    }
                    if (input.goal == Goal.RACE) TextButton({ picking = "end" }) { Text(input.end?.let { "Race day: ${shortDate(it)}" } ?: "Choose the race date") }
                }
                4 -> {
                    DayPicker(DayOfWeek.entries, input.days) { change(input.copy(days = if (it in input.days) input.days - it else input.days + it)) }
                    SectionLabel("Your longer run")
                    // Only chosen days are offered for the long run, with longDay passed as a
                    // one-day selection.
                    DayPicker(DayOfWeek.entries.filter { it in input.days }, setOf(input.longDay)) { change(input.copy(longDay = it)) }
                    SwitchRow("parkrun", "Keep Saturday for parkrun", "flag", input.parkrun) { change(input.withParkrun(it)) }
                }
                5 -> {
                    // preset can be null, as it is for a profile that no preset matches, and then
                    // no card is selected.
                    PlanPreset.entries.forEach { SelectionCard(presetTitle(it), presetDetail(it), input.preset == it) { change(input.copy(preset = it)) } }
                    SectionLabel("Targets")
                    Targets.entries.forEach { SelectionCard(it.label, targetDetail(it), input.targets == it) { change(input.copy(targets = it)) } }
                }
                6 -> PlanSummary(input, vm)
                // granted becomes two flags: the first is true after an empty result, the second
                // after a non-empty one, and both are false before any result. Errors are joined
                // by spaces, or passed as null when there are none.
                7 -> HealthConnectOnboarding(
                    state.health.status, connecting, granted == false, granted == true,
                    state.health.errors.takeIf { it.isNotEmpty() }?.joinToString(" "), null,
                    onPrivacy = { context.startActivity(Intent(context, HealthPrivacyActivity::class.java)) },
                )
            }
        }
        error?.let { Text(it, color = BaoTheme.colors.error, style = MaterialTheme.typography.bodyMedium) }
        // On page 7, Skip and Connect stay until something is granted; after that the usual button
        // moves on through next().
        if (page == 7 && granted != true) {
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                TextButton(::next, Modifier.weight(1f), content = ComposableSingletonsOnboardingScreen.skipForNowLabel)
                // connecting disables Connect until the result callback resets it. The weights 1
                // and 1.65 split the row's width.
                PrimaryButton("Connect", { connecting = true; permissions.launch(HealthReader.permissions) }, !connecting, Modifier.weight(1.65f))
            }
        } else {
            val finish = when { page != 6 -> "Next"; editing -> "Save changes"; else -> "Start my plan" }
            PrimaryButton(finish, ::next, modifier = Modifier.fillMaxWidth())
        }
    }

    picking?.let { which ->
        val picker = rememberDatePickerState((if (which == "end") input.end else input.benchmarkDate)?.let { it.toEpochDay() * DAY_MILLIS })
        DatePickerDialog(
            onDismissRequest = { picking = null },
            confirmButton = {
                TextButton({
                    // Integer division by DAY_MILLIS undoes the conversion above. No selection
                    // stores null, which clears the date.
                    val date = picker.selectedDateMillis?.let { LocalDate.ofEpochDay(it / DAY_MILLIS) }
                    change(if (which == "end") input.copy(end = date) else input.copy(benchmarkDate = date))
                    picking = null
                }, content = ComposableSingletonsOnboardingScreen.useThisDateLabel)
            },
            dismissButton = { TextButton({ picking = null }, content = ComposableSingletonsOnboardingScreen.cancelLabel) },
        ) { DatePicker(picker) }
    }
}

/** Page 6: the choices in short, then the first week the backend plans from them. */
@Composable
private fun PlanSummary(input: WizardInput, vm: AppViewModel) {
    // Rebuilt only when input changes. Keying preview and previewed on answers resets them, so an
    // old week never shows for new choices.
    val answers = remember(input) { input.answers() }
    var preview by remember(answers) { mutableStateOf<PlanPreview?>(null) }
    var previewed by remember(answers) { mutableStateOf(false) }
    // The callback sets previewed even when it gives null, which switches the text from the
    // waiting message to the can't-show message.
    LaunchedEffect(answers) { vm.preview(answers) { preview = it; previewed = true } }
    val days = input.days.sortedWith(SummaryPageDayOfWeekComparator()).joinToString(", ") { it.short() }
    Text("${goalTitle(input.goal)} · $days", style = MaterialTheme.typography.titleMedium)
    val first = preview
    when {
        first != null -> {
            SectionLabel("Your first week · ${first.weekMinutes} minutes")
            first.firstWeek.forEach { Text("${dayLabel(it.date)} · ${sessionName(it)} · ${it.minutes} min", style = MaterialTheme.typography.bodyMedium) }
        }
        previewed -> Text("Bao can't show your first week right now; your plan will still be made.", color = BaoTheme.colors.muted)
        else -> Text("Shaping your first week…", color = BaoTheme.colors.muted)
    }
}

private const val DAY_MILLIS = 86_400_000L

/**
 * The answers the backend's SETUP and preview read: the profile's fields under their stored names,
 * and the plan's choices. Blank or unreadable fields are left out.
 */
internal fun WizardInput.answers(): JsonObject = JsonObject(buildJsonObject {
    // Every field is put, with null for blanks, and filterValues then drops the JsonNull entries.
    // Its Map result is wrapped in JsonObject again.
    put("experience", experience.name)
    put("ability", ability.name)
    put("goal", goal.name)
    put("distanceKm", distance.toDoubleOrNull())
    put("end", end?.toString())
    put("preset", preset?.name)
    put("targets", targets.name)
    put("parkrun", parkrun)
    put("days", JsonArray(days.sortedWith(SetupAnswersDayOfWeekComparator()).map { JsonPrimitive(it.name) }))
    put("longDay", longDay.name)
    put("birthYear", birthYear.toIntOrNull())
    put("heightCm", height.toIntOrNull())
    put("weightKg", weight.toDoubleOrNull())
    put("restingHr", resting.toIntOrNull())
    put("maxHr", max.toIntOrNull())
    put("weeklyKm", km(weeklyKm))
    put("longestKm", km(longestKm))
    put("easyPaceSeconds", easyPaceSecondsPerKm())
    // The three benchmark keys appear only when benchmarkSeconds gives a value. A missing date is
    // then still filtered out.
    benchmarkSeconds(benchmarkTime, benchmarkKm)?.let {
        put("benchmarkSeconds", it)
        put("benchmarkKm", benchmarkKm)
        put("benchmarkDate", benchmarkDate?.toString())
    }
    put("miles", miles)
}.filterValues { it != JsonNull })

/** The wizard filled from a saved profile, to edit its plan. */
internal fun wizardInput(profile: Profile): WizardInput = with(profile.plan) {
    // Whole values print without a decimal: 70.0 gives "70", while 70.5 stays "70.5".
    fun number(value: Double) = if (value % 1.0 == 0.0) value.toInt().toString() else value.toString()
    // Zero or less gives an empty field. With miles, kilometres are divided by KM_PER_MILE so the
    // field shows miles.
    fun distance(km: Double) = if (km <= 0.0) "" else number(if (profile.miles) km / KM_PER_MILE else km)
    // longDay falls back to the latest chosen day in Monday-to-Sunday order, then to SATURDAY when
    // no days are set. preset is the first whose matches() accepts the plan's numbers, otherwise
    // null. The easy pace, stored per km, is scaled by KM_PER_MILE for miles, while the goal
    // distance is not converted. benchmarkKm defaults to 5.0.
    WizardInput(
        birthYear = profile.birthYear.toString(), height = profile.heightCm.toString(), weight = number(profile.weightKg),
        resting = profile.restingHr?.toString().orEmpty(), max = profile.maxHr?.toString().orEmpty(),
        ability = profile.ability, goal = goal, distance = number(distanceKm), end = end, days = profile.days,
        longDay = profile.longDay ?: profile.days.maxOrNull() ?: DayOfWeek.SATURDAY, parkrun = parkrunSaturday,
        preset = PlanPreset.entries.firstOrNull { it.matches(rampPercent, difficulty, hardDays, maxEasyMinutes, maxLongMinutes) },
        targets = targets, experience = profile.experience, weeklyKm = distance(weeklyKm), longestKm = distance(longestKm),
        benchmarkTime = benchmarkSeconds?.let(::clock).orEmpty(), benchmarkKm = benchmarkKm ?: 5.0, benchmarkDate = benchmarkDate,
        easyPace = easyPaceSeconds?.let { clock(if (profile.miles) (it * KM_PER_MILE).roundToInt() else it) }.orEmpty(),
        miles = profile.miles,
    )
}
