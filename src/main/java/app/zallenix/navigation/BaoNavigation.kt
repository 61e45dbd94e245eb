/*
 * Chooses what the whole app shows from the view model's state: sign-in or onboarding while the
 * account isn't ready, a waiting screen until a plan snapshot arrives, then a tabbed shell whose
 * tab or stacked page comes from the navigator. Side work is wired here too: launchers for health
 * permissions, folder choice and watch access, one-shot toasts, health refresh on resume, FIT
 * import from incoming intents, and back handling. The navigator reaches descendants through
 * LocalNavigator, and the screen name sent to analytics is derived by the same order of checks as
 * the rendered branch.
 */
package app.zallenix.navigation

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.IntentCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner

import app.zallenix.analytics.Analytics
import app.zallenix.components.BaoIcon
import app.zallenix.core.simpleGuidance
import app.zallenix.data.Account
import app.zallenix.data.AppViewModel
import app.zallenix.data.plannedDay
import app.zallenix.health.HealthPrivacyActivity
import app.zallenix.health.HealthReader
import app.zallenix.health.HealthScreen
import app.zallenix.sync.WatchScreen
import app.zallenix.theme.BaoTheme
import app.zallenix.tracking.TrackerScreen
import app.zallenix.ui.account.PendingBanner
import app.zallenix.ui.account.SignInScreen
import app.zallenix.ui.account.WaitingForPlan
import app.zallenix.ui.gallery.BaoGalleryScreen
import app.zallenix.ui.onboarding.OnboardingScreen
import app.zallenix.ui.plan.CalendarEditor
import app.zallenix.ui.plan.PlanScreen
import app.zallenix.ui.progress.ProgressScreen
import app.zallenix.ui.session.SessionDetail
import app.zallenix.ui.settings.LicenceScreen
import app.zallenix.ui.settings.SettingsScreen
import app.zallenix.ui.today.RunCelebration
import app.zallenix.ui.today.TodayScreen
import app.zallenix.update.UpdatePrompt

import kotlinx.coroutines.launch

/**
 * The app's root: the account states, then the tabs with the page on top. [importIntent] is an
 * intent that may carry a FIT file; it is handled once, then [onImportConsumed] clears it.
 */
@Composable
fun BaoNavigation(importIntent: Intent?, onImportConsumed: () -> Unit) {
    // The cast fails at runtime unless this composable is hosted by a ComponentActivity, which the
    // view model lookup below needs.
    val activity = LocalActivity.current as ComponentActivity
    // Scoping the provider to the activity returns the same AppViewModel across recompositions and
    // configuration changes; remember keyed on the activity skips the lookup on each
    // recomposition.
    val vm = remember(activity) { ViewModelProvider(activity)[AppViewModel::class.java] }
    // Both flows are collected as Compose state, so any change to the app state or the sync status
    // recomposes this tree.
    val state by vm.state.collectAsState()
    val syncStatus by vm.sync.status.collectAsState()
    val nav = rememberNavigator()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Coroutines launched from the callbacks below run in this scope and are cancelled when
    // BaoNavigation leaves the composition.
    val scope = rememberCoroutineScope()

    // The set of granted permissions goes straight to the view model, which decides what the
    // health screens show next.
    val healthPermissions = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract(),
    ) { granted -> vm.healthPermissionResult(granted) }
    // A cancelled picker yields a null uri, which is ignored; a chosen folder is handed to the
    // view model in a coroutine, off the callback.
    val chooseFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { scope.launch { baoNavigationChooseFolder(vm, it) } }
    }
    // Whatever Gadgetbridge's access screen answers, the watches it now approves are listed.
    val watchAccessRequest = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        scope.launch { watchAccess(vm) }
    }

    // Each message shows once, then is consumed.
    LaunchedEffect(state.message) {
        val message = state.message ?: return@LaunchedEffect
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        vm.consumeMessage()
    }
    // The health clock ticks while the app is shown.
    LaunchedEffect(vm) { baoNavigationHealthClock(vm) }
    // Health data is read again whenever the activity resumes.
    DisposableEffect(lifecycleOwner, vm) {
        // Only ON_RESUME triggers a read; every other lifecycle event is ignored.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.refreshHealth()
        }
        // A newly added observer is brought up to the owner's current state, so if the activity is
        // already resumed, ON_RESUME arrives at once and health is read straight away.
        lifecycleOwner.lifecycle.addObserver(observer)
        // A DisposableEffect block must end with a DisposableEffectResult; this one gets the owner
        // and the observer and runs when the keys change or the effect leaves the composition.
        BaoNavigationDisposer(lifecycleOwner, observer)
    }
    // A FIT file opened or shared from another app is imported and shown on the Progress tab.
    LaunchedEffect(importIntent) {
        // Keyed on the intent, so each new intent is handled once; a null intent does nothing and
        // is not reported as consumed.
        val intent = importIntent ?: return@LaunchedEffect
        // VIEW carries the file as its data uri, SEND as the EXTRA_STREAM extra; any other action
        // yields null.
        val uri = when (intent.action) {
            Intent.ACTION_VIEW -> intent.data
            Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            else -> null
        }
        if (uri != null) {
            vm.importFit(uri)
            nav.switchTo(Tab.PROGRESS)
        }
        // Called even when no uri was found, so an unusable intent is dropped instead of being
        // handled again.
        onImportConsumed()
    }
    // While the navigator cannot go back the handler is disabled and the press falls through to
    // the activity's default behaviour.
    BackHandler(enabled = nav.canGoBack) { scope.launch { baoNavigationBackAction(nav) } }

    val top = nav.top
    // Checked in the same order as the rendering below, so analytics names what is on screen: a
    // page gives its route class name lowercased, for example Route.Calendar gives calendar and
    // any Route.Session gives session; with no page, Tab.PROGRESS gives progress.
    val screen = when {
        state.account == Account.SIGNED_OUT -> "sign_in"
        state.account == Account.NEEDS_PROFILE -> "onboarding"
        state.snapshot == null -> "waiting"
        top != null -> top.javaClass.simpleName.lowercase()
        else -> nav.tab.name.lowercase()
    }
    // Keyed on the name, so each screen is logged once per change, not on every recomposition.
    LaunchedEffect(screen) { Analytics.screen(screen) }

    CompositionLocalProvider(LocalNavigator provides nav) {
        Box(Modifier.fillMaxSize().background(BaoTheme.colors.paper)) {
            when {
                // Signed out reuses the onboarding flow and passes the sign-in form as a slot; the
                // form's back action is the callback the onboarding supplies.
                state.account == Account.SIGNED_OUT -> OnboardingScreen(state, vm, Modifier.safeDrawingPadding()) { back -> SignInScreen(
                    intro = "Sign in with your email and I'll send you a code.",
                    onSendCode = BaoNavigationRequestCode(vm),
                    onVerify = { email, code, done -> vm.verifyCode(email, code, done) },
                    onBack = back,
                    modifier = Modifier.safeDrawingPadding(),
                ) }
                state.account == Account.NEEDS_PROFILE -> OnboardingScreen(state, vm, Modifier.safeDrawingPadding())
                // Offline, the waiting screen is told nothing is being fetched; retry asks the
                // view model to refresh.
                state.snapshot == null -> WaitingForPlan(fetching = !state.offline, onRetry = { vm.refresh() })
                else -> Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                    PendingBanner(state.offline, state.pending)
                    // weight(1f) gives the page all the height left between the banner and the tab
                    // bar.
                    Box(Modifier.weight(1f)) {
                        val page = Modifier.fillMaxSize()
                        // With no page on top the current tab is shown; otherwise the route
                        // decides, and pages are opened with nav.open and left with nav.back.
                        when (top) {
                            null -> when (nav.tab) {
                                Tab.TODAY -> TodayScreen(page, state, vm)
                                Tab.PLAN -> PlanScreen(
                                    state, vm, page,
                                    onCalendar = { nav.open(Route.Calendar) },
                                    onEdit = { nav.open(Route.EditPlan) },
                                )
                                Tab.PROGRESS -> ProgressScreen(state, vm, page)
                                // helpImprove is read from Analytics on each composition; useMiles
                                // falls back to false until a profile is loaded.
                                Tab.SETTINGS -> SettingsScreen(
                                    page,
                                    openLicences = { nav.open(Route.Licences) },
                                    openGallery = { nav.open(Route.Gallery) },
                                    openHealth = { nav.open(Route.Health) },
                                    openWatchSync = { nav.open(Route.Watch) },
                                    openPlan = { nav.open(Route.EditPlan) },
                                    onSignOut = BaoNavigationSignOut(vm),
                                    onDeleteAccount = BaoNavigationDeleteAccount(vm),
                                    helpImprove = Analytics.agreed(),
                                    onHelpImproveChange = BaoNavigationSetAnalytics(vm),
                                    useMiles = state.profile?.miles ?: false,
                                    onUseMilesChange = BaoNavigationSetMiles(vm),
                                )
                            }
                            is Route.Session -> SessionDetail(
                                state, top.date, vm, page,
                                onReadinessClick = { nav.open(Route.Health) },
                                onSyncClick = { nav.open(Route.Watch) },
                                onTrack = { nav.open(Route.Tracker(top.date)) },
                                status = syncStatus,
                            )
                            is Route.Tracker -> plannedDay(state, top.date)?.day?.session?.let { session ->
                                val snapshot = state.snapshot
                                // Reached only when the date's planned day has a session;
                                // otherwise the let yields null and this page draws nothing.
                                // Detailed guidance needs a snapshot and is off whenever
                                // simpleGuidance holds for its profile and coach.
                                TrackerScreen(
                                    session,
                                    detailed = snapshot != null && !simpleGuidance(snapshot.profile, snapshot.coach),
                                    onSave = { run, effort -> vm.saveTrackedRun(run, effort) },
                                    onClose = { nav.back() },
                                )
                            }
                            Route.Calendar -> CalendarEditor(state, vm, onBack = { nav.back() }, modifier = page)
                            Route.EditPlan -> OnboardingScreen(state, vm, page, editing = true, onClose = { nav.back() })
                            // Connecting opens the provider's access screen when the sync layer
                            // offers one and lists approved watches directly when it returns null;
                            // the folder picker starts with no suggested location.
                            Route.Watch -> WatchScreen(
                                status = syncStatus,
                                onConnect = {
                                    val access = vm.sync.authorizationIntent("gadgetbridge")
                                    if (access != null) watchAccessRequest.launch(access) else scope.launch { watchAccess(vm) }
                                },
                                onSelect = { scope.launch { baoNavigationSelectDevice(vm, it) } },
                                onSync = { scope.launch { baoNavigationSyncAll(vm) } },
                                onDisable = { scope.launch { baoNavigationDisableSync(vm) } },
                                onFolder = { chooseFolder.launch(null) },
                                onForgetFolder = { scope.launch { baoNavigationForgetFolder(vm) } },
                                onRetry = { scope.launch { baoNavigationSyncEntry(vm, it) } },
                                onBack = { nav.back() },
                                modifier = page,
                            )
                            // Connecting requests HealthReader.permissions through the launcher
                            // above, whose result reaches the view model.
                            Route.Health -> HealthScreen(
                                state, vm,
                                onConnect = { healthPermissions.launch(HealthReader.permissions) },
                                onManage = {
                                    // As in the onboarding: nothing may handle the settings action, or starting it may still fail.
                                    val intent = Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
                                    if (intent.resolveActivity(context.packageManager) == null) vm.reportMessage("Health Connect settings aren't available on this phone.")
                                    else runCatching { context.startActivity(intent) }.onFailure { vm.reportMessage("Health Connect settings couldn't be opened.") }
                                },
                                onPrivacy = { context.startActivity(Intent(context, HealthPrivacyActivity::class.java)) },
                                onBack = { nav.back() },
                                modifier = page,
                            )
                            // Both screens take their back action as a trailing lambda.
                            Route.Licences -> LicenceScreen(page) { nav.back() }
                            Route.Gallery -> BaoGalleryScreen(page) { nav.back() }
                        }
                    }
                    // Full-screen pages hide the tab bar.
                    if (top?.fullScreen != true) {
                        NavigationBar(containerColor = BaoTheme.colors.surface) {
                            // One item per Tab in declaration order; an item is highlighted only
                            // with no page on top, so under a page that keeps the bar none is
                            // selected.
                            Tab.entries.forEach { tab ->
                                NavigationBarItem(
                                    selected = top == null && nav.tab == tab,
                                    onClick = { nav.switchTo(tab) },
                                    icon = { BaoIcon(tab.label) },
                                    label = { Text(tab.label) },
                                )
                            }
                        }
                    }
                }
            }
            // Drawn after the main content in the Box, so the celebration and the update prompt
            // appear over every account state.
            RunCelebration(state, vm)
            UpdatePrompt()
        }
    }
}
