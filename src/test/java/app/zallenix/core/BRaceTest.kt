package app.zallenix.core

import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BRaceTest {
    private val start = LocalDate.of(2025, 1, 6)
    private val marathon = TrainingPlan(
        configured = true, goal = Goal.RACE, distanceKm = 42.195, start = start, end = start.plusDays(140),
    )
    private val tenK = marathon.copy(distanceKm = 10.0)

    private fun problem(km: Double, day: Long, plan: TrainingPlan = marathon, others: List<BRace> = emptyList()) =
        bRaceProblem(plan, BRace(start.plusDays(day), km), start, others)

    @Test
    fun aBRaceIsShorterAndComesAfterDateDistanceAndGoalChecks() {
        assertNull(problem(5.0, 21))
        assertEquals(
            "B races go with a race goal. Set your main race first.",
            problem(5.0, 21, marathon.copy(goal = Goal.DISTANCE)),
        )
        assertEquals("Choose how far the race is.", problem(0.5, 21))
        assertEquals("Choose a date after today.", problem(5.0, 0))
        assertEquals("A B race comes before your main race.", problem(5.0, 140))
        assertEquals("A marathon takes weeks to recover from, so it can't be a B race.", problem(30.0, 70))
        assertEquals(
            "A B race should be shorter than your 10K. A longer one costs more than it gives.",
            problem(10.4, 70, tenK),
        )
        assertEquals(
            "A half marathon only works as a B race in a marathon build.",
            problem(15.0, 70, marathon.copy(distanceKm = 21.0975)),
        )
    }

    @Test
    fun buildAndRecoveryWeeksGrowWithTheBRace() {
        assertEquals("Give the plan 3 weeks to build before a 5K B race.", problem(5.0, 20))
        assertEquals("Give the plan 5 weeks to build before a 10K B race.", problem(10.0, 34))
        assertEquals("Give the plan 6 weeks to build before a half marathon B race.", problem(21.0975, 41))
        // Within 0.3 km of the main race counts as the same distance.
        assertEquals("Give the plan 6 weeks to build before a 9.8 km B race.", problem(9.8, 41, tenK))
        assertNull(problem(5.0, 126))
        assertEquals(
            "Keep a 5K B race at least 2 weeks before your marathon, so you get there fresh.",
            problem(5.0, 127),
        )
        assertEquals(
            "Keep a half marathon B race at least 4 weeks before your marathon, so you get there fresh.",
            problem(21.0975, 113),
        )
        assertEquals("Keep a 10K B race at least 6 weeks before your 10K, so you get there fresh.", problem(10.0, 99, tenK))
    }

    @Test
    fun bRacesKeepApartAndAreCappedAtThree() {
        val other = listOf(BRace(start.plusDays(42), 5.0))
        assertEquals("Leave at least 3 weeks between B races.", problem(5.0, 62, others = other))
        assertEquals("Leave at least 3 weeks between B races.", problem(5.0, 22, others = other))
        assertNull(problem(5.0, 63, others = other))
        assertEquals("Leave at least 4 weeks between B races.", problem(21.0975, 69, others = other))
        assertEquals(
            "Up to 3 B races, so the plan still has room to build.",
            problem(5.0, 120, others = List(3) { BRace(start.plusDays(21L + 28 * it), 5.0) }),
        )
    }

    @Test
    fun storedRacesReadBackByDateAndRecoveryGrowsWithDistance() {
        val races = listOf(BRace(start.plusDays(60), 10.0, "Town 10K"), BRace(start.plusDays(30), 5.0))
        assertEquals(races.sortedBy { it.date }, TrainingPlan.from(marathon.copy(bRaces = races).json()).bRaces)
        assertEquals(BRace(start, 5.0), BRace.from(JSONObject().put("date", start.toString())))
        assertEquals(listOf(3, 5, 10), listOf(6.0, 6.1, 15.0).map(BRace::recoveryDays))
    }
}
