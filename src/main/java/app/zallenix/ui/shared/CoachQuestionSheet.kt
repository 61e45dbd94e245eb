package app.zallenix.ui.shared

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.zallenix.components.BaoSheet
import app.zallenix.components.PrimaryButton
import app.zallenix.components.SecondaryButton
import app.zallenix.core.Choice
import app.zallenix.core.Suggestion
import app.zallenix.data.AppState

/**
 * A coach question as a sheet: one button per option, with Bao's recommended option as the primary button.
 * Shows nothing when there is no question.
 */
@Composable
fun CoachQuestionSheet(suggestion: Suggestion?, onDismiss: () -> Unit, onChoose: (Choice) -> Unit) {
    // A null suggestion returns before BaoSheet, so no sheet is composed and onDismiss is never
    // called.
    val q = suggestion ?: return
    BaoSheet(onDismiss, q.title, "sliders", message = q.reason) {
        Spacer(Modifier.height(4.dp))
        for (choice in q.options) {
            // Compared with ==, so any option equal to recommended gets the primary button; with
            // no match, every option is secondary.
            if (choice == q.recommended) PrimaryButton("${choice.label} · Bao's pick", { onChoose(choice) }, modifier = Modifier.fillMaxWidth())
            else SecondaryButton(choice.label, { onChoose(choice) }, Modifier.fillMaxWidth())
        }
    }
}

/** Coach questions from the current snapshot that are still pending. */
fun pendingCoachQuestions(app: AppState): List<app.zallenix.core.Suggestion> =
    (app.snapshot?.questions ?: emptyList()).filter { it.pending }
