/*
 * Looks up the item at an index and returns the content type for it.
 */
package app.zallenix.ui.today

class PromptTilesItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
