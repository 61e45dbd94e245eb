/*
 * Holds the app's whole screen state in one MutableStateFlow of AppState and turns user actions
 * into local edits and backend writes. Nearly every state change goes through update, which also
 * stamps the outbox's pending count, bumps revision and resets Units.miles from the profile. Most
 * actions follow one path: an optional local edit through update or editDays, then queued, which
 * runs a backend write on the IO dispatcher, schedules OutboxWorker and calls refresh. refresh
 * drains and fetches a fresh snapshot and turns each failure into an account, offline or message
 * state. Health Connect reads are serialized by healthMutex, and only days whose data changed are
 * uploaded.
 */
package app.zallenix.data

import android.app.Application
import android.net.Uri
import androidx.health.connect.client.HealthConnectClient
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.zallenix.analytics.Analytics
import app.zallenix.backend.ApiFailure
import app.zallenix.backend.Backend
import app.zallenix.backend.Command
import app.zallenix.backend.DevClock
import app.zallenix.backend.OutboxWorker
import app.zallenix.backend.PlanPreview
import app.zallenix.backend.json
import app.zallenix.backend.wireJson
import app.zallenix.core.BRace
import app.zallenix.core.Choice
import app.zallenix.core.Coach
import app.zallenix.core.Day
import app.zallenix.core.Run
import app.zallenix.core.Session
import app.zallenix.core.Store
import app.zallenix.core.Suggestion
import app.zallenix.core.Units
import app.zallenix.data.verifyCode as completeSignIn
import app.zallenix.health.HealthReader
import app.zallenix.health.HealthRunMemory
import app.zallenix.health.HealthRuns
import app.zallenix.health.HealthSnapshot
import app.zallenix.health.HealthStatus
import app.zallenix.health.HealthUpload
import app.zallenix.health.HealthUploadMemory
import app.zallenix.sync.SyncCoordinator
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Holds the app state and handles user actions. */
class AppViewModel(
    application: Application,
) : AndroidViewModel(application) {
    /**
     * Source and store of the healthEnabled flag; refreshHealth, healthPermissionResult,
     * disconnectHealth and saveTrackedRun all read or write it.
     */
    internal val repository =
        RunRepository(application)
    /**
     * Supplies the cached snapshot, the pending write count, signedIn, the API session and every
     * plan command sent from this class.
     */
    internal val backend =
        Backend.get(
            application,
        )
    val sync =
        SyncCoordinator.get(
            application,
        )
    internal val healthReader =
        HealthReader(application)
    /**
     * Lets only one refreshHealth body run at a time; a call without force returns at once when it
     * finds the mutex held.
     */
    private val healthMutex =
        Mutex()
    /**
     * Remembers what was last sent for each day, so refreshHealth uploads only the days for which
     * changed reports true.
     */
    internal val healthSent =
        HealthUploadMemory(
            application,
        )
    internal val healthRuns =
        HealthRuns(
            application,
        )
    internal val healthRunsSent =
        HealthRunMemory(
            application,
        )
    /**
     * Seeded from the backend's cached snapshot, so a stored plan can show before any network call
     * returns.
     */
    private val mutable =
        MutableStateFlow(
            AppState(
                snapshot = backend.cached(),
                healthEnabled =
                    repository.healthEnabled,
            ),
        )
    val state: StateFlow<AppState> =
        mutable.asStateFlow()

    /**
     * Both collectors are launched before the first refresh, so outbox events raised by that
     * refresh are not lost to a late subscriber.
     */
    init {
        Units.miles =
            mutable.value.profile?.miles
                ?: false
        viewModelScope.launch {
            // Each signal from the outbox worker reloads the cached snapshot and pending count
            // without a network call.
            OutboxWorker.snapshotUpdated
                .collect {
                    update {
                        it.copy(
                            snapshot =
                                backend
                                    .cached(),
                            pending =
                                backend
                                    .pending,
                        )
                    }
                    Units.miles =
                        mutable.value.profile?.miles
                            ?: false
                }
        }
        viewModelScope.launch {
            // Each emission is a list of refusal codes from the worker, shown as one message
            // chosen by refusedMessage.
            OutboxWorker.writesRefused
                .collect {
                    report(
                        refusedMessage(
                            it,
                        ),
                    )
                }
        }
        refresh()
    }

    /**
     * Every state change except consumeMessage passes through here. Because revision always grows,
     * for example from 5 to 6, the new value never equals the old one, so StateFlow emits even for
     * update { it }; tickHealthClock and setAnalytics rely on this to make the UI recompute.
     * pending is read from the backend on each call, so callers never set it themselves.
     */
    internal fun update(
        change:
            (AppState) ->
            AppState,
    ) {
        val value =
            change(
                mutable.value,
            )
        mutable.value =
            value.copy(
                pending =
                    backend.pending,
                revision =
                    value.revision +
                        1,
            )
        Units.miles =
            mutable.value.profile?.miles
                ?: false
    }

    /**
     * The message stays in state until consumeMessage clears it, and a later report or refresh
     * message replaces it.
     */
    internal fun report(
        text: String,
    ) {
        update {
            it.copy(
                message = text,
            )
        }
    }

    /**
     * A null cache leaves the shown snapshot and account as they were; a cache hit marks the
     * account READY. offline is only ever cleared here, when online is true: offline true with
     * online false stays true. A null message keeps the current one.
     */
    internal fun showCached(
        message: String? = null,
        online: Boolean = false,
    ) {
        update {
            val next =
                backend
                    .cached()
            it.copy(
                snapshot =
                    next
                        ?: it.snapshot,
                account =
                    if (
                        next !=
                        null
                    ) {
                        Account
                            .READY
                    } else {
                        it.account
                    },
                offline =
                    it.offline &&
                        !online,
                message =
                    message ?:
                        it.message,
            )
        }
    }

    /**
     * Signed-out users get no network call; the snapshot is cleared and the account set to
     * SIGNED_OUT, but the given message is still shown.
     */
    fun refresh(
        message: String? = null,
    ) {
        viewModelScope.launch {
                if (
                    !backend
                        .signedIn
                ) {
                    update {
                        it.copy(
                            snapshot =
                                null,
                            account =
                                Account
                                    .SIGNED_OUT,
                            message =
                                message ?:
                                    it.message,
                        )
                    }
                    return@launch
                }
            // Refusal codes are gathered from the drain during the IO call. They are reported
            // once the result has been handled, whether it succeeded or failed.
            val refused =
                        mutableListOf<String>()
                    // drainAndFetch runs off the main thread and adds refusal codes to refused as
                    // it goes; its Result drives the two branches below.
                    val result =
                        withContext(
                            Dispatchers.IO,
                        ) {
                            drainAndFetch(
                                refused,
                            )
                    }
                    // Runs only when the fetch succeeded, and only if the API still has a session
                    // user to pass to analytics.
                    result.onSuccess { next ->
                        backend
                            .api
                            .session()
                            ?.user
                            ?.let(
                                Analytics::identify,
                            )
                        // Read before the update below replaces the snapshot, so every week the
                        // user had open, plus the shown week, is asked for again with force.
                        // weeksToFetch then checks these against the new snapshot and drops weeks
                        // it already covers.
                        val wanted =
                            mutable.value
                                .otherWeeks
                                .keys +
                                Coach
                                    .weekStart(
                                        mutable
                                            .value
                                            .week,
                                    )
                        update {
                            it.copy(
                                snapshot =
                                    next,
                                account =
                                    Account
                                        .READY,
                                offline =
                                    false,
                                message =
                                    message ?:
                                        it.message,
                            )
                        }
                        weeksToFetch(
                            wanted,
                        ).forEach {
                            loadWeek(
                                it,
                                force =
                                    true,
                            )
                        }
                        // Called only after the new snapshot is in state.
                        sync.planChanged()
                    }
                    result.onFailure {
                        // The branches are tried in order, so an ApiFailure whose code is
                        // profile_required or app_update_required is handled by its code even if
                        // its status is 401.
                        when {
                            it is
                                ApiFailure &&
                                it.code ==
                                "profile_required"
                            ->
                                update {
                                    it.copy(
                                        account =
                                            Account
                                                .NEEDS_PROFILE,
                                        offline =
                                            false,
                                    )
                                }

                            it is
                                ApiFailure &&
                                it.code ==
                                "app_update_required"
                            ->
                                update {
                                    it.copy(
                                        offline =
                                            false,
                                        message =
                                            "This version of Bao Run is out of date. Update it from Settings to carry on.",
                                    )
                                }

                            // Any other 401 means the session is no longer accepted: the snapshot
                            // is dropped and the user must sign in again.
                            it is
                                ApiFailure &&
                                it.status ==
                                401
                            ->
                                update {
                                    it.copy(
                                        snapshot =
                                            null,
                                        account =
                                            Account
                                                .SIGNED_OUT,
                                        message =
                                            "Please sign in again",
                                    )
                                }

                            else -> {
                                // Writes still in the outbox are retried by the worker even though
                                // this fetch failed.
                                if (backend.pending > 0) {
                                    OutboxWorker.schedule(
                                        getApplication(),
                                    )
                                }
                                // Only a plain IOException counts as offline; an ApiFailure never
                                // does, even if it is also an IOException. Offline failures are
                                // not sent to analytics as errors.
                                val offline = it is IOException && it !is ApiFailure
                                if (!offline) {
                                    Analytics.error(it, "snapshot")
                                }
                                // With a snapshot still held the account is shown as READY, so the
                                // cached plan stays usable while offline.
                                update { state ->
                                    state.copy(
                                        account = if (state.snapshot != null) Account.READY else state.account,
                                        offline = offline,
                                        message = message ?: state.message,
                                    )
                                }
                            }
                        }
                    }
                    // report runs after the update above, so a refusal message replaces any
                    // message passed to refresh.
                    if (refused.isNotEmpty()) {
                        report(
                            refusedMessage(
                                refused,
                            ),
                        )
                    }
        }
    }

    /**
     * The steps run in order inside one coroutine: the write finishes on IO, then the worker is
     * scheduled, then refresh fetches and shows message. The message therefore appears only after
     * the fetch, or at once when signed out.
     */
    private fun queued(
        message: String,
        write:
            suspend () ->
            Unit,
    ) {
        viewModelScope.launch {
            withContext(
                Dispatchers.IO,
            ) {
                        write()
                    }
            OutboxWorker.schedule(
                getApplication(),
            )
            refresh(
                message,
            )
        }
    }

    /**
     * The analytics event is sent before the request starts; done is handed on to
     * requestCodeAndReport, which reports the outcome.
     */
    fun requestCode(
        email: String,
        done:
            (String?) ->
            Unit,
    ) {
        Analytics.track(
            "sign_in_code_requested",
        )
        viewModelScope.launch {
                requestCodeAndReport(
                    email,
                    done,
                )
                }
    }

    fun verifyCode(
        email: String,
        code: String,
        done:
            (String?) ->
            Unit,
    ) {
        viewModelScope.launch {
                // The member shadows data/VerifyCode.kt, so that one is reached under another name.
                completeSignIn(
                    email,
                    code,
                    done,
                )
                }
    }

    /**
     * Assigned only by holdAnswers within this class; internal so other code in the module can
     * read it.
     */
    internal var heldAnswers:
        JsonObject? =
        null

    /**
     * Order matters: a non-ApiFailure IOException is a connection problem before any status check.
     * Status 429 gives the wait message, 401 gives the bad-code message, and 404 or 500 fall
     * through to the general one.
     */
    internal fun signInError(
        error: Throwable,
    ): String =
        when {
            error is IOException &&
                error !is ApiFailure ->
                "Bao can't reach the server. Check your connection."

            error is ApiFailure &&
                error.status ==
                429 ->
                "Too many tries. Wait a minute, then try again."

            error is ApiFailure &&
                error.status in
                400..403 ->
                "That code didn't work. Check it, or send a new one."

            else ->
                "Something went wrong. Please try again."
        }

    fun holdAnswers(
        answers: JsonObject,
    ) {
        heldAnswers =
            answers
    }

    /**
     * The sign-out event is tracked before Analytics.signedOut is called. After the backend reset,
     * the state is rebuilt from a fresh AppState that keeps only healthEnabled; revision then
     * restarts from that fresh value plus one.
     */
    fun signOut() {
        Analytics.track(
            "signed_out",
        )
        Analytics.signedOut()
        viewModelScope.launch {
                withContext(
                    Dispatchers.IO,
                ) {
                            signOutAndReset()
                        }
                update {
                    AppState(
                        account =
                            Account
                                .SIGNED_OUT,
                        healthEnabled =
                            it.healthEnabled,
                    )
                }
        }
    }

    /**
     * Reads the cache only; online stays false, so an offline flag set earlier is kept.
     */
    fun refreshFromSync() {
        showCached()
    }

    /**
     * The isLocked check and the lock are separate steps, so this is a skip for the common case,
     * not a strict guard; with force the call waits for the running refresh and then reads again.
     */
    fun refreshHealth(
        force: Boolean =
            false,
    ) {
        viewModelScope.launch {
                if (
                    healthMutex
                        .isLocked &&
                    !force
                ) {
                    return@launch
                }
                healthMutex
                    .withLock {
                        update {
                            it.copy(
                                healthEnabled =
                                    repository
                                        .healthEnabled,
                                healthRefreshing =
                                    true,
                            )
                        }
                        // The raw snapshot is kept for the upload checks below even when the shown
                        // one is reduced to availability.
                        val snapshot =
                            withContext(
                                Dispatchers.IO,
                            ) {
                                        // A failed or slow read becomes an ERROR snapshot with a notice.
                                        readHealthWithTimeout()
                                    }
                        // With Health Connect off, only the availability is shown.
                        val shown =
                            if (
                                repository
                                    .healthEnabled
                            ) {
                                snapshot
                            } else {
                                HealthSnapshot(
                                    healthReader
                                        .availability(),
                                )
                            }
                        update {
                            it.copy(
                                health =
                                    shown,
                                healthRefreshing =
                                    false,
                            )
                        }
                        // Nothing is uploaded when Health Connect is off, the user is signed out
                        // or the read failed, so an ERROR snapshot never overwrites stored health
                        // data.
                        if (
                            repository
                                .healthEnabled &&
                            backend
                                .signedIn &&
                            snapshot.status !=
                            HealthStatus
                                .ERROR
                        ) {
                            // Days are worked out in the device's time zone at the current
                            // instant, and healthSent keeps only those whose values differ from
                            // what it last recorded.
                            val uploads =
                                HealthUpload
                                    .days(
                                        snapshot,
                                        Instant.now(),
                                        ZoneId
                                            .systemDefault(),
                                    ).filter {
                                        healthSent
                                            .changed(
                                                it.first,
                                                it.second,
                                            )
                                    }
                            if (
                                uploads.isNotEmpty()
                            ) {
                                // queued starts its own coroutine, so the mutex is released before
                                // this upload and its refresh finish.
                                queued(
                                    "Health data updated",
                                ) {
                                            sendHealth(
                                                uploads,
                                            )
                                        }
                            }
                            // Runs whenever the upload checks pass, even when no day needed
                            // uploading.
                            syncHealthRuns()
                        }
                    }
        }
    }

    /**
     * Starts as the day this view model was created, so the first tick on a new day forces a
     * reload.
     */
    private var tickedDay: LocalDate =
        DevClock.today()

    fun tickHealthClock() {
        val value =
            mutable.value
        // A missing updatedAt counts as fresh. A snapshot updated 61 minutes ago is older than the
        // 3600-second limit, so it is stale and, with health enabled, triggers a reload even on
        // the same day.
        val stale =
            value.health.updatedAt
                ?.isBefore(
                    Instant.now().minusSeconds(
                        60 * 60,
                    ),
                ) ?: false
        // On the same day, with health off or still fresh, only the revision is bumped so that
        // time-based UI recomputes. A new day always triggers a full health and plan reload. The
        // day is the one this clock last saw, not the snapshot's, which may stay on another zone's
        // date.
        if (
            DevClock.today() ==
            tickedDay &&
            (!value.healthEnabled || !stale)
        ) {
            update {
                it
            }
            return
        }
        tickedDay =
            DevClock.today()
        refreshHealth()
        refresh()
    }

    /**
     * Health counts as enabled if any granted permission is one the reader asks for; an empty set
     * turns it off. force makes the read wait for any refresh in progress instead of being
     * skipped.
     */
    fun healthPermissionResult(
        granted:
            Set<String>,
    ) {
        repository.healthEnabled =
            granted.any {
                it in
                    HealthReader.permissions
            }
        refreshHealth(
            true,
        )
    }

    /**
     * Local state is cleared first so the UI changes at once. Revoking runs on IO afterwards and
     * any failure is swallowed by runCatching, so it never reaches the user.
     */
    fun disconnectHealth() {
        repository.healthEnabled =
            false
        update {
            it.copy(
                healthEnabled =
                    false,
                message =
                    "Health Connect disconnected",
                health =
                    HealthSnapshot(),
            )
        }
        viewModelScope.launch(
            Dispatchers.IO,
        ) {
            runCatching {
                HealthConnectClient
                    .getOrCreate(
                        getApplication(),
                    ).permissionController
                    .revokeAllPermissions()
            }
        }
    }

    /**
     * The shown message depends only on useRecovery; the plan itself changes when the following
     * refresh brings the new snapshot.
     */
    fun chooseRecovery(
        useRecovery: Boolean,
    ) {
        queued(
            if (
                useRecovery
            ) {
                "Recovery session selected. Your original workout is kept."
            } else {
                "Original session restored"
            },
        ) {
            backend
                .command(
                    Command.RECOVERY,
                    mapOf(
                        "useRecovery" to
                            JsonPrimitive(
                                useRecovery,
                            ),
                    ),
                )
        }
    }

    fun saveAnswers(
        answers: JsonObject,
    ) {
        // The analytics events are sent inside the write block, on IO, and the onboarding check
        // reads the account at that moment rather than when the call was made.
        queued(
            "Your plan is ready",
        ) {
            Analytics.track(
                "plan_saved",
                planProperties(
                    answers,
                ),
            )
            if (
                mutable.value.account ==
                Account
                    .NEEDS_PROFILE
            ) {
                Analytics.track(
                    "onboarding_finished",
                    planProperties(
                        answers,
                    ),
                )
            }
            backend
                .command(
                    Command.SETUP,
                    mapOf(
                        "answers" to
                            answers,
                        "timeZone" to
                            json(
                                ZoneId
                                    .systemDefault()
                                    .id,
                            ),
                    ),
                )
        }
    }

    /**
     * done is handed to previewAndReport, which delivers the preview or null.
     */
    fun preview(
        answers: JsonObject,
        done:
            (
                PlanPreview?,
            ) ->
            Unit,
    ) {
        viewModelScope.launch {
                previewAndReport(
                    answers,
                    done,
                )
                }
    }

    /**
     * The celebration is cleared from state at once. The run is acknowledged under "run:" plus its
     * id, and each badge id separately, so each gets its own analytics event, local removal and
     * backend call.
     */
    fun finishCelebration(
        run: Run,
        badgeIds:
            List<String>,
    ) {
        update {
            it.copy(
                celebratingRun =
                    null,
            )
        }
        listOf(
            "run:${run.id}",
        ).plus(
            badgeIds,
        ).forEach(::acknowledge)
    }

    fun acknowledge(
        id: String,
    ) {
        // The tracked id is cut at ":run" and then at ":phone": "x:run:y" becomes "x", while
        // "run:42" has no ":run" and is sent whole.
        Analytics.track(
            "acknowledged",
            mapOf(
                "id" to
                    id.substringBefore(
                        ":run",
                    ).substringBefore(
                        ":phone",
                    ),
            ),
        )
        // Without a snapshot the state is returned unchanged; otherwise the id is removed from
        // both celebrations and prompts so it disappears before the backend confirms.
        update {
            val value =
                it.snapshot
                    ?: return@update it
            it.copy(
                snapshot =
                    value.copy(
                        celebrations =
                            value.celebrations.filterNot { celebration ->
                                celebration.id ==
                                    id
                            },
                        prompts =
                            value.prompts -
                                id,
                    ),
            )
        }
        // Unlike queued, this schedules the worker but does not call refresh, so no fetch or
        // message follows.
        viewModelScope.launch {
                withContext(
                    Dispatchers.IO,
                ) {
                            backend.acknowledge(
                                id,
                            )
                        }
                OutboxWorker
                    .schedule(
                        getApplication(),
                    )
        }
    }

    fun loadHistory(
        fromStart: Boolean =
            false,
    ) {
        // The state is captured before launching, so the paging cursor uses the state at call time.
        val value =
            mutable.value
        // A page is skipped while one is loading. When no more pages are reported, only a
        // fromStart call goes ahead; fromStart never bypasses the loading check.
        if (
            value.historyLoading ||
            !fromStart &&
            !value.historyMore
        ) {
            return
        }
        update {
            it.copy(
                historyLoading =
                    true,
            )
        }
        viewModelScope.launch {
                // A failed page keeps the runs already shown and only clears loading.
                HistoryLoad(
                    this@AppViewModel,
                    value,
                    fromStart,
                ).load()
        }
    }

    /**
     * The run is filed under its start date in the device's time zone and added to every matching
     * day in the snapshot and loaded weeks before the backend hears of it, so it shows at once.
     */
    fun saveTrackedRun(
        run: Run,
        effort: Int?,
    ) {
        val day =
            run.start
                .atZone(
                    ZoneId.systemDefault(),
                ).toLocalDate()
        editDays { planned ->
            if (
                planned.date ==
                day
            ) {
                planned.copy(
                    runs =
                        planned.runs +
                            run.copy(
                                effort =
                                    effort,
                            ),
                )
            } else {
                planned
            }
        }
        update {
            it.copy(
                celebratingRun =
                    run,
            )
        }
        queued(
            afterRun(
                effort,
            ),
        ) {
            // Read when the write runs, before refresh has fetched a newer snapshot, so a total of
            // zero means this is the first saved run.
            val value =
                mutable.value
                    .snapshot

            if (
                value !=
                null &&
                value.totals
                    .runCount ==
                0
            ) {
                Analytics.track(
                    "first_run_saved",
                    mapOf(
                        "minutes" to
                            run.seconds /
                                60,
                        "rated" to
                            (
                                effort !=
                                    null
                            ),
                    ),
                )
            }
                    Analytics.track(
                        "run_saved",
                        mapOf(
                            "source" to
                                "phone",
                            "minutes" to
                                run.seconds /
                                    60,
                            "effort" to
                                effort,
                            "rated" to
                                (
                                effort !=
                                    null
                            ),
                            "has_gps" to
                                run.route.isNotEmpty(),
                            "workout" to
                                run.workout,
                        ),
                    )
                    // With Health Connect on, heart rate is read for the run's own window, for
                    // example 07:00 to 07:30 for a run of 1800 seconds. A failed read or a
                    // disabled reader gives a null pair, and the run then keeps its own avgHr and
                    // maxHr.
                    val health =
                        if (
                            repository
                                .healthEnabled
                        ) {
                            runCatching {
                                healthRuns.heartRate(
                                    run.start,
                                    run.start
                                        .plusSeconds(
                                            run.seconds.toLong(),
                                        ),
                                )
                            }.getOrNull()
                                ?: (
                                    null to
                                        null
                                )
                        } else {
                            null to
                                null
                        }
                    backend.saveRun(
                        runJson(
                            run
                                .copy(
                                    avgHr =
                                        health.first ?:
                                            run.avgHr,
                                    maxHr =
                                        health.second ?:
                                            run.maxHr,
                                    effort =
                                        effort,
                                ),
                        ),
                    )
        }
    }

    /**
     * Applies change to each day of the current snapshot and of every loaded week, so a local edit
     * shows whichever week is on screen. With no snapshot, only the loaded weeks change.
     */
    private fun editDays(
        change:
            (
                Day,
            ) ->
            Day,
    ) {
        update { state ->
            val snapshot =
                state.snapshot?.let {
                    it.copy(
                        days =
                            it.days.map { planned ->
                                planned.copy(
                                    day =
                                        change(
                                            planned.day,
                                        ),
                                )
                            },
                    )
                }
            val other =
                state.otherWeeks.mapValues {
                        (
                            _,
                            days,
                        ),
                    ->
                    days.map { planned ->
                        planned.copy(
                            day =
                                change(
                                    planned.day,
                                ),
                        )
                    }
                }
            state.copy(
                snapshot =
                    snapshot,
                otherWeeks =
                    other,
            )
        }
    }

    /**
     * Effort 4 or below, including zero, counts as comfortable; 5 to 7 as a bit hard; 8 and above
     * as very hard.
     */
    private fun afterRun(
        effort: Int?,
    ): String =
        when {
            effort == null ->
                "Run saved"

            effort <= 4 ->
                "Run saved. Comfortable is exactly right."

            effort <= 7 ->
                "Run saved. A bit hard is fine. Bao will keep an eye on it."

            else ->
                "Run saved. Very hard is worth knowing. Bao may suggest a repeat."
        }

    /**
     * Health Connect sessions are uploaded only when a snapshot exists. Any failure in reading
     * them sends nothing.
     */
    private fun syncHealthRuns() {
        // The snapshot is captured once here and passed to the fetch, so later state changes do
        // not affect which sessions are considered.
        val snapshot =
            mutable.value
                .snapshot ?: return
        viewModelScope.launch {
            val uploads =
                withContext(
                    Dispatchers.IO,
                ) {
                    fetchHealthRuns(
                        snapshot,
                    )
                }
            // first holds sessions to add and second holds heart rate for existing runs; when both
            // are empty no write, worker or refresh is started.
            val recordsPresent =
                uploads.first.isNotEmpty() ||
                    uploads.second.isNotEmpty()

            if (!recordsPresent) {
                return@launch
            }
            queued(
                if (
                    uploads.first.isNotEmpty()
                ) {
                    "Runs from Health Connect added"
                } else {
                    "Heart rate added to your run"
                },
            ) {
                // Each upload is remembered only after it returns. If one throws, the rest are
                // offered again next time.
                saveHealthRuns(
                    uploads.first,
                    uploads.second,
                )
            }
        }
    }

    /**
     * Store.runJson produces a different JSON type, so its text is parsed again with wireJson; the
     * cast throws if the text is not an object.
     */
    internal fun runJson(
        run: Run,
    ): JsonObject =
        wireJson.parseToJsonElement(
            Store.runJson(
                run,
            ).toString(),
        ) as
            JsonObject

    /**
     * done is handed to ExportGpxTask, which delivers the file bytes.
     */
    fun exportGpx(
        run: Run,
        done:
            (
                ByteArray,
            ) ->
            Unit,
    ) {
        Analytics.track(
            "gpx_export_started",
        )
        viewModelScope.launch {
                ExportGpxTask(
                    this@AppViewModel,
                    run,
                    done,
                ).export()
                }
    }

    fun move(
        from: LocalDate,
        to: LocalDate,
        reason: String = "calendar",
    ) {
        // The canMoveTo check applies only when the source date is a known day; an unknown source
        // skips both the check and the local edit, but the move command is still sent.
        val source =
            plannedDay(
                mutable.value,
                from,
            )
        if (
            source !=
            null &&
            to !in
            source.canMoveTo
        ) {
            report(
                "That run can't go there",
            )
            return
        }
        Analytics.track(
            "session_moved",
            mapOf(
                "reason" to reason,
            ),
        )
        val sourceDay =
            source?.day
        val targetDay =
            plannedDay(
                mutable.value,
                to,
            )?.day
        // An English day name from the enum, for example MONDAY becomes Monday, used only in the
        // message.
        val day =
            to.dayOfWeek.name
                .lowercase()
                .replaceFirstChar {
                    it.uppercase()
                }
        if (
            sourceDay !=
            null
        ) {
            editDays { planned ->
                when (
                    planned.date
                ) {
                    // The target takes the source's session and skipped flag. movedFrom keeps the
                    // first origin: a session moved Monday to Wednesday and then back to Monday
                    // gets movedFrom Monday, which equals the target and so becomes null.
                    to ->
                        planned.copy(
                            session =
                                sourceDay.session
                                    ?.retitledFor(
                                        to,
                                    ),
                            skipped =
                                sourceDay.skipped,
                            movedFrom =
                                (
                                    sourceDay.movedFrom
                                        ?: from
                                ).takeIf { it != to },
                        )

                    // The source takes the target's old session, which makes this a swap; an empty
                    // target leaves the source with no session and skipped false. movedFrom is set
                    // only when a session came across, and is dropped when it would point at the
                    // source itself.
                    from ->
                        planned.copy(
                            session =
                                targetDay?.session?.retitledFor(
                                    from,
                                ),
                            skipped =
                                targetDay?.skipped ==
                                    true,
                            movedFrom =
                                targetDay?.session?.let {
                                        (
                                            targetDay.movedFrom ?:
                                                to
                                        )
                                    }?.takeIf {
                                        it != from
                                    },
                        )

                    else ->
                        planned
                }
            }
        }
        // targetDay was read before the edit, so the message says swapped only when the target had
        // a session.
        queued(
            if (
                targetDay?.session !=
                null
            ) {
                "Swapped with $day's run"
            } else {
                "Moved to $day"
            },
        ) {
            backend
                .command(
                    Command.MOVE,
                    mapOf(
                        "date" to
                            json(
                                from.toString(),
                            ),
                        "to" to
                            json(
                                to.toString(),
                            ),
                    ),
                )
        }
    }

    /**
     * Only the date prefix is replaced: "Tue 3 · Tempo" moved to Thursday 5 becomes "Thu 5 ·
     * Tempo". A title without " · " is replaced by the date alone. Locale.UK fixes the day
     * abbreviations whatever the device language.
     */
    private fun Session.retitledFor(
        date: LocalDate,
    ): Session {
        val day =
            date.format(
                DateTimeFormatter
                    .ofPattern(
                        "EEE d",
                        Locale.UK,
                    ),
            )
        val action =
            title.substringAfter(
                " · ",
                "",
            )

        return copy(
            date =
                date,
            title =
                if (
                    action.isEmpty()
                ) {
                    day
                } else {
                    "$day · $action"
                },
        )
    }

    fun parkrunDay(
        date: LocalDate,
        replaces: LocalDate?,
        remove: Boolean =
            false,
    ) {
        Analytics.track(
            "parkrun_special",
            mapOf(
                "remove" to remove,
                "replaces" to
                    (
                    replaces !=
                        null
                ),
            ),
        )
        queued(
            if (
                remove
            ) {
                "parkrun taken off"
            } else {
                "parkrun added. See you on the start line!"
            },
        ) {
            backend
                .command(
                    Command.PARKRUN_DAY,
                    buildMap {
                        // replaces is sent only when given, and remove only when true, so an add
                        // carries no remove field.
                        put(
                            "date",
                            json(
                                date.toString(),
                            ),
                        )
                        replaces?.let {
                            put(
                                "replaces",
                                json(
                                    it.toString(),
                                ),
                            )
                        }
                        if (
                            remove
                        ) {
                            put(
                                "remove",
                                JsonPrimitive(
                                    true,
                                ),
                            )
                        }
                    },
                )
        }
    }

    /**
     * Not forced, so a week already loaded is not fetched again, and a failed fetch reports that a
     * connection is needed.
     */
    fun ensureWeek(
        date: LocalDate,
    ) {
        loadWeek(
            date,
        )
    }

    fun addBRace(
        race: BRace,
    ) {
        Analytics.track(
            "b_race_added",
            mapOf(
                "km" to
                    race.distanceKm,
            ),
        )
        queued(
            "B race added",
        ) {
            backend
                .command(
                    Command.ADD_B_RACE,
                    mapOf(
                        "raceDate" to
                            json(
                                race.date.toString(),
                            ),
                        "distanceKm" to
                            JsonPrimitive(
                                race.distanceKm,
                            ),
                        "name" to
                            json(
                                race.name,
                            ),
                    ),
                )
        }
    }

    fun setMiles(
        miles: Boolean,
    ) {
        Analytics.track(
            "units_changed",
            mapOf(
                "miles" to miles,
            ),
        )
        // The shown profile takes the new units at once, so a state update before the next
        // snapshot does not put the old ones back.
        update { it.copy(snapshot = it.snapshot?.let { s -> s.copy(profile = s.profile.copy(miles = miles)) }) }
        // Set here as well because update takes Units.miles from the state's profile and falls
        // back to false when none is held.
        Units.miles = miles
        queued(
            if (miles) "Switched to miles" else "Switched to kilometres",
        ) {
            backend.command(
                Command.UNITS,
                mapOf(
                    "miles" to
                        JsonPrimitive(
                            miles,
                        ),
                ),
            )
        }
    }

    /**
     * The command names the race by date only.
     */
    fun removeBRace(
        race: BRace,
    ) {
        queued(
            "B race removed",
        ) {
            backend
                .command(
                    Command.REMOVE_B_RACE,
                    mapOf(
                        "raceDate" to
                            json(
                                race.date.toString(),
                            ),
                    ),
                )
        }
    }

    fun excuse(
        date: LocalDate,
        reason: String,
    ) {
        Analytics
            .track(
                "streak_saved",
                mapOf(
                    "how" to
                        reason,
                ),
            )
        // Only the exact reason "injured" gets the injury message; every other reason gets the
        // illness one.
        queued(
            if (
                reason ==
                "injured"
            ) {
                "Noted. Look after that injury."
            } else {
                "Noted. Rest up and get well."
            },
        ) {
            backend
                .command(
                    Command.EXCUSE,
                    mapOf(
                        "date" to
                            json(
                                date.toString(),
                            ),
                        "reason" to
                            json(
                                reason,
                            ),
                    ),
                )
        }
    }

    fun letGo(
        date: LocalDate,
    ) {
        Analytics
            .track(
                "streak_let_go",
            )
            queued(
                "Fresh start next run.",
            ) {
                backend
                    .command(
                        Command.LET_GO,
                        mapOf(
                            "date" to
                                json(
                                    date.toString(),
                                ),
                        ),
                    )
            }
        }

    fun skip(
        date: LocalDate,
        skipped: Boolean,
    ) {
        val day =
            plannedDay(
                mutable.value,
                date,
            )
        // A day that is not found gives null, which also fails the check. No local edit is made;
        // the change shows after the refresh.
        if (
            day?.canSkip !=
            true
        ) {
            report(
                "That session cannot be changed",
            )
            return
        }
        queued(
            if (
                skipped
            ) {
                "Session skipped"
            } else {
                "Session restored"
            },
        ) {
            backend
                .command(
                    Command.SKIP,
                    mapOf(
                        "date" to
                            json(
                                date.toString(),
                            ),
                        "skipped" to
                            JsonPrimitive(
                                skipped,
                            ),
                    ),
                )
        }
    }

    fun decide(
        suggestion:
            Suggestion,
        choice: Choice,
    ) {
        // Only the part of the id before the first colon is tracked as the question.
        Analytics.track(
            "question_answered",
            mapOf(
                "question" to
                    suggestion.id
                        .substringBefore(
                            ":",
                        ),
                "title" to suggestion.title,
                "recommended" to
                    suggestion.recommended
                        .name,
                "choice" to choice.name,
                "took_recommendation" to
                    (choice == suggestion.recommended),
            ),
        )
        // A target is an index into Coach.stages; no target, or an index out of range, gives the
        // generic message.
        val message =
            when (
                val target =
                    suggestion.targets[choice]
            ) {
                null ->
                    "Bao's suggestion saved"

                else ->
                    Coach.stages.getOrNull(target)?.let { "Back to ${it.label}" }
                        ?: "Bao's suggestion saved"
            }
        queued(
            message,
        ) {
            backend
                .command(
                    Command.ANSWER,
                    mapOf(
                        "questionId" to
                            json(
                                suggestion.id,
                            ),
                        "choice" to
                            json(
                                choice.name,
                            ),
                    ),
                )
        }
    }

    fun deleteRun(
        run: Run,
    ) {
        Analytics.track(
            "run_deleted",
            mapOf("minutes" to run.seconds / 60),
        )
        // The run is removed from history and from every loaded day before the backend call, so it
        // vanishes at once.
        update {
            it.copy(
                history = it.history.filterNot { deleted -> deleted.id == run.id },
            )
        }
        editDays { day ->
            day.copy(
                runs = day.runs.filterNot { deleted -> deleted.id == run.id },
            )
        }
        queued(
            "Run deleted",
        ) {
            backend
                .deleteRun(
                    run.id,
                )
        }
    }

    fun rate(
        run: Run,
        effort: Int?,
    ) {
        // Both the plan days and history are updated, so the new rating shows wherever the run
        // appears; the note is sent back as it stands.
        editDays { day ->
            day.copy(
                runs =
                    day.runs.map { saved ->
                        if (saved.id == run.id) {
                            saved.copy(effort = effort)
                        } else {
                            saved
                        }
                    },
            )
        }
        update { state ->
            state.copy(
                history = state.history.map { saved ->
                    if (saved.id == run.id) {
                        saved.copy(
                            effort = effort,
                        )
                    } else {
                        saved
                    }
                },
            )
        }
        queued("Effort rating saved") {
            backend.feedback(
                run.id,
                effort,
                run.note,
            )
        }
    }

    fun importFit(
        uri: Uri,
    ) {
        viewModelScope.launch {
            // Reading the file runs on IO; a false result means the run was already imported, and
            // only a successful import triggers a refresh.
            try {
                val bytes =
                    withContext(
                        Dispatchers.IO,
                    ) {
                        FitBytesReader(
                            this@AppViewModel,
                            uri,
                        ).read()
                    }
                val imported =
                    sync.importFit(
                        bytes,
                    )
                if (imported) {
                    refresh("Run sent to Bao")
                } else {
                    report("This file has already been imported")
                }
            } catch (
                error:
                    CancellationException
            ) {
                // Rethrown so cancelling the scope ends the import without an error report or
                // message.
                throw error
            } catch (
                error: Exception
            ) {
                Analytics.error(
                    error,
                    "fit_import",
                )
                report(
                    error.message ?:
                        "Could not import this FIT file",
                )
            }
        }
    }

    fun changeWeek(
        by: Long,
    ) {
        val value = mutable.value
        // Zero jumps back to the week holding today; any other value shifts the shown week, so -1
        // moves one week back. The week is set before loading so the UI can switch at once.
        val next = if (by == 0L) Coach.weekStart(value.today) else value.week.plusWeeks(by)
        update { it.copy(week = next) }
        loadWeek(next)
    }

    private fun weeksToFetch(
        weeks:
            Set<LocalDate>,
    ): List<LocalDate> {
        // Dates become week starts and weeks the snapshot already covers are dropped; the sorted
        // set removes duplicates and puts the rest in date order.
        val missing =
            weeks
                .map(
                    Coach::weekStart,
                ).filter {
                    mutable.value.snapshot
                        ?.week(
                            it,
                        )
                        ?.isNotEmpty() !=
                        true
                }.toSortedSet()
        val toFetch =
            mutableListOf<LocalDate>()
        // A fetched week also brings the weeks after it, so skip weeks close to the last one fetched.
        missing.forEach {
            if (
                toFetch.lastOrNull()
                    ?.plusWeeks(
                        4,
                    ) !=
                null &&
                it <
                toFetch
                    .last()
                    .plusWeeks(
                        4,
                    )
            ) {
                return@forEach
            }
            toFetch +=
                it
        }
        return toFetch
    }

    /**
     * Nothing is fetched when signed out or when the snapshot already holds the week. Without
     * force, a week in otherWeeks is also not fetched again; refresh forces reloads of weeks it
     * wants.
     */
    private fun loadWeek(
        date: LocalDate,
        force: Boolean =
            false,
    ) {
        val week =
            Coach.weekStart(
                date,
            )
        if (
            !backend.signedIn
        ) {
            return
        }
        mutable.value.snapshot
            ?.week(
                week,
            )?.let {
                if (
                    it.isNotEmpty()
                ) {
                    return
                }
            }
        if (
            !force &&
            plannedWeek(
                mutable.value,
                week,
            ).isNotEmpty()
        ) {
            return
        }
        viewModelScope.launch {
                    val next =
                        withContext(
                            Dispatchers.IO,
                        ) {
                                    WeekSnapshotFetch(
                                        this@AppViewModel,
                                        week,
                                    ).fetch()
                                }
                    // A failed fetch is silent when forced, since refresh already reports the
                    // failure; a week the user opened gets a connection message.
                    if (
                        next ==
                        null
                    ) {
                        if (
                            !force
                        ) {
                            report(
                                "Bao needs a connection to show that week",
                            )
                        }
                        return@launch
                    }
                    update {
                        // The fetch may return several weeks; only weeks with all seven days are
                        // kept, and each replaces any earlier entry for the same week start.
                        val loaded =
                            next
                                .days
                                .groupBy {
                                    Coach.weekStart(
                                        it.day.date,
                                    )
                                }.filterValues {
                                    it.size ==
                                        7
                                }
                        it.copy(
                            otherWeeks =
                                it.otherWeeks +
                                    loaded,
                            otherBriefs =
                                it.otherBriefs +
                                    next.briefs,
                        )
                    }
                }
    }

    /**
     * The failure is worked out on IO; null means the deletion went through, and signOut then
     * clears local state.
     */
    fun deleteAccount() {
        viewModelScope.launch {
            val failure =
                withContext(
                    Dispatchers.IO,
                ) {
                            DeleteAccountFailure(
                                this@AppViewModel,
                            ).failure()
                        }
            if (
                failure ==
                null
            ) {
                signOut()
            } else {
                report(
                    "Bao couldn't delete your account just now. Check your connection and try again.",
                )
            }
        }
    }

    /**
     * Codes are checked in a fixed priority: a list holding both invalid_fit and revision_conflict
     * gives the clash message. An empty or unknown list gives the general message.
     */
    internal fun refusedMessage(
        codes:
            List<String>,
    ): String =
        when {
            codes.contains(
                "plan_change_limit",
            ) ->
                "You've changed your plan a lot lately. Give this one a few days, then try again."

            codes.contains(
                "revision_conflict",
            ) ->
                "A change clashed with a newer plan, so it wasn't applied"

            codes.contains(
                "invalid_run_time",
            ) ->
                "That run is dated in the future, so it wasn't added"

            codes.contains(
                "invalid_fit",
            ) ->
                "That file isn't a FIT activity Bao can read"

            else ->
                "A change couldn't be saved"
        }

    /**
     * A public way to show a message through report.
     */
    fun reportMessage(
        message: String,
    ) {
        report(
            message,
        )
    }

    fun consumeMessage() {
        // Writes the flow directly rather than through update, so neither revision nor pending
        // changes when a message is cleared.
        mutable.value = mutable.value.copy(message = null)
    }

    /**
     * Each listed key maps to its text when it is a JSON primitive and to null otherwise, for
     * example when targets is an object. days is counted when it is an array, so three chosen days
     * gives 3.
     */
    private fun planProperties(
        answers: JsonObject,
    ): Map<String, Any?> =
        listOf(
            "experience",
            "ability",
            "goal",
            "distanceKm",
            "preset",
            "targets",
            "parkrun",
        ).associateWith {
            (answers[it] as?
                JsonPrimitive)?.content
        } +
            mapOf(
                "days" to
                    (
                    answers["days"] as?
                        JsonArray
                )?.size,
            )

    fun setAnalytics(
        yes: Boolean,
    ) {
        // Agreement is recorded first; the user is identified only on opt-in, and only when the
        // API has a session user.
        Analytics.setAgreed(
            yes,
        )
        if (
            yes
        ) {
            backend
                .api
                .session()
                ?.user
                ?.let(
                    Analytics::identify,
                )
        }
        // The preference is sent to the backend only when signed in; signed-out users change it on
        // the device only.
        if (
            backend.signedIn
        ) {
            queued(
                if (yes) "Thanks for helping improve Bao" else "Usage sharing is off",
            ) {
                backend
                    .command(
                        Command.ANALYTICS,
                        mapOf("enabled" to JsonPrimitive(yes)),
                    )
            }
        }
        // Makes no change but bumps revision, so the UI emits again and re-reads analytics
        // settings held outside AppState.
        update {
            it
        }
    }
}
