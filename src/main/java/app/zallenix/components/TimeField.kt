/*
 * Shows an outlined single-line field that stores the parent's raw digit string but displays it as
 * formatted by formatTimeEntry. Each edit is reduced to digits, capped at six, and handed to
 * onDigits. The field value is then rebuilt from the parent's digits on the next composition, so
 * the parent's state is the only source of text.
 */
package app.zallenix.components

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

import app.zallenix.core.formatTimeEntry

/**
 * A digits-only time field.
 *
 * The parent holds the raw digits via [digits] / [onDigits]; input is reduced to at
 * most six digits, and the shown text is formatted with [formatTimeEntry] against
 * [reference]. [placeholder], when given, is shown as supporting text.
 */
@Composable
fun TimeField(
    digits: String,
    onDigits: (String) -> Unit,
    label: String,
    reference: Double?,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
) {
    // The cursor is always placed after the last digit, so any edit appends or deletes at the end
    // of the digits.
    val tfv = TextFieldValue(
        text = digits,
        selection = androidx.compose.ui.text.TextRange(digits.length)
    )
    val kb = KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.NumberPassword)
    // This is only recreated when reference changes, because the formatted text depends on it.
    val visualTransformation = remember(reference) {
        VisualTransformation { input ->
            val raw = input.text
            val masked = formatTimeEntry(raw, reference)
            TransformedText(
                AnnotatedString(masked),
                object : OffsetMapping {
                    // Both mappings send every offset to the end of the text. This keeps the
                    // cursor at the end even when the formatted length differs from the raw one.
                    // For example, raw "1234" always maps to masked.length.
                    override fun originalToTransformed(offset: Int): Int = masked.length
                    override fun transformedToOriginal(offset: Int): Int = raw.length
                }
            )
        }
    }
    // This is keyed on onDigits so that a new callback gets a new lambda. For example, pasting
    // "12:34:567" sends "123456".
    val onValueChange = remember(onDigits) {
        { tfv: TextFieldValue -> onDigits(tfv.text.filter { it.isDigit() }.take(6)) }
    }
    OutlinedTextField(
        value = tfv,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        supportingText = if (placeholder != null) { { Text(placeholder) } } else null,
        visualTransformation = visualTransformation,
        keyboardOptions = kb,
        singleLine = true
    )
}
