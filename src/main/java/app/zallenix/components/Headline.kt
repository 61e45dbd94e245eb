package app.zallenix.components

import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

import app.zallenix.theme.BaoTheme

/**
 * Splits an authored headline around its single `*word*` mark. Text without a mark is returned
 * whole as [HeadlineParts.before]; more than one mark, or an unclosed one, is rejected.
 */
fun parseHeadline(text: String): HeadlineParts {
    // Every '*' counts as a mark token, so a literal asterisk cannot appear in a headline.
    val open = text.indexOf('*')
    val close = if (open >= 0) text.indexOf('*', open + 1) else -1
    // "a *b* c" passes; "*a" fails because no closing '*' follows; "*a* *b*" fails on the third
    // '*'. "**" passes with an empty phrase.
    require(open < 0 || (close > open && text.indexOf('*', close + 1) < 0)) {
        "Headline accepts at most one *word* mark"
    }
    if (open < 0) return HeadlineParts(text, "", "")
    return HeadlineParts(
        text.substring(0, open),
        text.substring(open + 1, close),
        text.substring(close + 1),
    )
}

/** Builds the headline text with the marked phrase set in italics and painted in [accent]. */
fun headlineAnnotated(text: String, accent: Color): AnnotatedString {
    val parts = parseHeadline(text)
    return buildAnnotatedString {
        append(parts.before)
        // An empty mark such as "**" adds no styled span.
        if (parts.marked.isNotEmpty()) {
            withStyle(SpanStyle(color = accent, fontStyle = FontStyle.Italic)) {
                append(parts.marked)
            }
        }
        append(parts.after)
    }
}

/**
 * The authored hero sentence.
 *
 * A phrase marked with `*` tokens is set in italics and painted in the theme accent.
 *
 * [BasicText] is used instead of `Text` for its auto-sizing: the headline is kept on a single
 * line and its font size is stepped down until it fits.
 */
@Composable
fun Headline(text: String, modifier: Modifier = Modifier) {
    val colors = BaoTheme.colors
    val typography = MaterialTheme.typography.headlineLarge

    // Newlines become spaces because the headline is drawn on one unwrapped line, where a line
    // break would hide everything after it.
    val annotated = headlineAnnotated(text.replace('\n', ' '), colors.accent)

    BasicText(
        text = annotated,
        modifier = modifier,
        style = typography.copy(color = colors.ink),
        softWrap = false,
        maxLines = 1,
        // Step down in 1sp increments from the headline size to a minimum of 18sp.
        autoSize = TextAutoSize.StepBased(minFontSize = 18.sp, maxFontSize = typography.fontSize, stepSize = 1.sp),
    )
}
