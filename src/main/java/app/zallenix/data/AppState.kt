package app.zallenix.data

import app.zallenix.backend.CoachSnapshot
import app.zallenix.backend.DevClock
import app.zallenix.backend.PlannedDay
import app.zallenix.core.Changes
import app.zallenix.core.CoachState
import app.zallenix.core.Profile
import app.zallenix.core.ReadinessLevel
import app.zallenix.core.ReadinessResult
import app.zallenix.core.Run
import app.zallenix.health.HealthSnapshot
import app.zallenix.health.RecoveryChoice
import java.time.Instant
import java.time.LocalDate

data class AppState(
    val snapshot: CoachSnapshot? = null,
    val celebratingRun: Run? = null,
    val account: Account = Account.CHECKING,
    val offline: Boolean = false,
    /** Count of pending changes. */
    val pending: Int = 0,
    /** Plans for other weeks, by week start, with their briefs alongside. */
    val otherWeeks: Map<LocalDate, List<PlannedDay>> = emptyMap(),
    val otherBriefs: Map<LocalDate, String> = emptyMap(),
    /** The week currently being viewed. */
    val week: LocalDate = DevClock.today(),
    val message: String? = null,
    val revision: Int = 0,
    /** Health data; empty when not connected. */
    val health: HealthSnapshot = HealthSnapshot(),
    val healthEnabled: Boolean = false,
    val healthRefreshing: Boolean = false,
    /** The run log. */
    val history: List<Run> = emptyList(),
    val historyMore: Boolean = true,
    val historyLoading: Boolean = false,
) {
    /**
     * These views read through the snapshot, so profile and coach stay null until one is loaded.
     */
    val profile: Profile? get() = snapshot?.profile
    val runs: List<Run> get() = snapshot?.runs ?: emptyList()
    val changes: Changes get() = snapshot?.changes ?: Changes()
    /**
     * Before a snapshot arrives, today falls back to DevClock, so it may differ from the
     * snapshot's date once loaded.
     */
    val today: LocalDate get() = snapshot?.today ?: DevClock.today()
    val coach: CoachState? get() = snapshot?.coach
    /** The snapshot's readiness, or an empty result when there is none. */
    val readiness: ReadinessResult get() = snapshot?.readiness ?: noReadiness

    /** Today's recovery choice, once recovery has been chosen. */
    val recoveryChoice: RecoveryChoice?
        get() = snapshot?.recovery?.takeIf { it.chosen }?.let {
            // When readiness has no level, the chosen recovery is recorded as REDUCED, and it is
            // always dated to today.
            RecoveryChoice(today, readiness.level ?: ReadinessLevel.REDUCED)
        }

    private companion object {
        /**
         * One shared placeholder so every snapshot-less read returns the same empty result; the
         * EPOCH timestamp marks it as never computed.
         */
        val noReadiness = ReadinessResult(null, null, null, emptyList(), Instant.EPOCH, false)
    }
}
