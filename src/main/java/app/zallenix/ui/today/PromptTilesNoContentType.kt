/*
 * This content-type function ignores its argument and always returns null.
 */
package app.zallenix.ui.today

object PromptTilesNoContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
