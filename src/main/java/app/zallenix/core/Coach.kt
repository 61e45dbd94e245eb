package app.zallenix.core

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

// ================== Coach engine ==================

object Coach {
    val stages: List<Stage>

    init {
        val w = mutableListOf<Stage>()
        // Even positions are runs and odd ones walks. So 15 entries give 8 runs of 60 s and 7
        // walks of 90 s, as the note says.
        val s1 = List(15) { i -> if (i % 2 == 0) 60 else 90 }
        addWeek(w, 1, s1, "8 × run 1:00, walk 1:30 between")
        // 11 entries give 6 runs of 90 s and 5 walks of 120 s.
        val s2 = List(11) { i -> if (i % 2 == 0) 90 else 120 }
        addWeek(w, 2, s2, "6 × run 1:30, walk 2:00 between")
        addWeek(w, 3, listOf(90, 90, 180, 180, 90, 90, 180), "Twice: run 1:30, walk 1:30, run 3:00, walk 3:00")
        addWeek(w, 4, listOf(180, 90, 300, 150, 180, 90, 300), "Run 3, walk 1:30, run 5, walk 2:30, run 3, walk 1:30, run 5")
        // Weeks 5 and 6: each session is different
        w.add(Stage(5, 1, listOf(300, 180, 300, 180, 300), "3 × run 5 min, walk 3 min between"))
        w.add(Stage(5, 2, listOf(480, 300, 480), "Run 8 min, walk 5, run 8"))
        w.add(Stage(5, 3, listOf(1200), "Run 20 minutes non-stop"))
        w.add(Stage(6, 1, listOf(300, 180, 480, 180, 300), "Run 5, walk 3, run 8, walk 3, run 5"))
        w.add(Stage(6, 2, listOf(600, 180, 600), "Run 10 min, walk 3, run 10"))
        w.add(Stage(6, 3, listOf(1500), "Run 25 minutes non-stop"))
        // Build to 30 minutes non-stop:
        addWeek(w, 7, listOf(1500), "Run 25 minutes non-stop")
        addWeek(w, 8, listOf(1680), "Run 28 minutes non-stop")
        addWeek(w, 9, listOf(1800), "Run 30 minutes non-stop")
        stages = w
    }

    private fun addWeek(stages: MutableList<Stage>, week: Int, segments: List<Int>, pattern: String) {
        // This gives three sessions, numbered 1 to 3, sharing identical segments.
        repeat(3) { stages.add(Stage(week, it + 1, segments, pattern)) }
    }

    // ===== first stage for someone who can already run this many minutes =====
    fun startStage(minutes: Int): Int = when {
        // This is a position in the 27-entry stage list. At 30 minutes it returns the list size,
        // one past the last entry.
        minutes >= 30 -> stages.size
        minutes >= 20 -> 16
        minutes >= 10 -> 15
        minutes >= 5 -> 9
        minutes >= 2 -> 6
        else -> 0
    }

    // ===== true when no two run days fall on consecutive days (Sunday wraps to Monday) =====
    fun hasRestDays(days: Set<DayOfWeek>): Boolean {
        if (days.isEmpty()) return true
        // DayOfWeek.plus wraps around, so Sunday plus Monday counts as back-to-back.
        return days.none { days.contains(it.plus(1)) }
    }

    fun weekStart(date: LocalDate): LocalDate =
        date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
}

val List<Step>.seconds get(): Int = sumOf { when (it) {
    is Step.Single -> it.seconds
    is Step.Repeat -> it.times * it.steps.sumOf { x -> x.seconds }
} }

/** The seconds a session spends running; walking steps are not counted. */
val List<Step>.runningSeconds get(): Int = sumOf { when (it) {
    is Step.Single -> if (it.kind.running) it.seconds else 0
    is Step.Repeat -> it.times * it.steps.filter { s -> s.kind.running }.sumOf { s -> s.seconds }
} }

fun DayOfWeek.short(): String = name.take(1) + name.substring(1, 3).lowercase()

/**
 * Minutes never roll into hours, so 3600 gives "60:00".
 */
fun clock(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)
