/*
 * Holds one process-wide set of strings that keeps their insertion order.
 */
package app.zallenix.components

internal object Typed {
    val seen: MutableSet<String> = LinkedHashSet()
}
