/*
 * Holds the tracker screen's composable lambdas as fields of one object, so each lambda is created
 * once and reused. Two are RowScope labels, and two are AnimatedContentScope blocks that receive
 * the animated value: a segment title string or a countdown integer. Colours come from
 * BaoTheme.colors and text styles from MaterialTheme.typography.
 */
package app.zallenix.tracking

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp

import app.zallenix.theme.BaoTheme

/**
 * Shared composable lambdas used by the tracker screen.
 */
internal object ComposableSingletonsTrackerScreen {
  /**
   * The RowScope receiver means this can only run inside a Row-based content slot.
   */
  val discardRunLabel: @Composable RowScope.() -> Unit = {
    Text("Discard this run")
  }

  /**
   * Longer titles are cut to a single line.
   */
  val segmentTitle: @Composable AnimatedContentScope.(String) -> Unit = { title ->
    Text(
        text = title,
        style = MaterialTheme.typography.titleLarge,
        color = BaoTheme.colors.ink,
        maxLines = 1,
    )
  }

  val saveWithoutRatingLabel: @Composable RowScope.() -> Unit = {
    Text("Save without rating")
  }

  /** Countdown number with a short line underneath. */
  val countdownNumber: @Composable AnimatedContentScope.(Int) -> Unit = { n ->
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // The copy swaps only the size, keeping displayLarge's serif face and spacing.
      Text(
          text = "$n",
          style = MaterialTheme.typography.displayLarge.copy(fontSize = 140.sp),
          color = BaoTheme.colors.accent,
      )
      // Only n == 1 shows "Go gently"; 3, 2 or 0 show "Get ready".
      Text(
          text = if (n == 1) "Go gently" else "Get ready",
          style = MaterialTheme.typography.titleMedium,
          color = BaoTheme.colors.muted,
      )
    }
  }
}
