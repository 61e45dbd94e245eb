package app.zallenix.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class HeadlineTest {
    @Test
    fun `one marked phrase is split out and set in the accent, in italics`() {
        assertEquals(HeadlineParts("Keep your plan ", "safe", "."), parseHeadline("Keep your plan *safe*."))
        val text = headlineAnnotated("Keep your plan *safe*.", Color.Red)
        assertEquals("Keep your plan safe.", text.text)
        val span = text.spanStyles.single()
        assertEquals(15 to 19, span.start to span.end)
        assertEquals(Color.Red, span.item.color)
        assertEquals(FontStyle.Italic, span.item.fontStyle)
    }

    @Test
    fun `no mark keeps the text whole, an empty mark adds no span, and unclosed or extra marks fail`() {
        assertEquals(HeadlineParts("Rest day", "", ""), parseHeadline("Rest day"))
        assertTrue(headlineAnnotated("a ** b", Color.Red).spanStyles.isEmpty())
        for (bad in listOf("*open", "*one* and *two*")) {
            assertThrows(IllegalArgumentException::class.java) { parseHeadline(bad) }
        }
    }
}
