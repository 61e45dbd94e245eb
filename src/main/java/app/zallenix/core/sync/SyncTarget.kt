/*
 * Names a provider, account and device, and derives one string key from them.
 */
package app.zallenix.core.sync

data class SyncTarget(
    val provider: String,
    val account: String,
    val device: String,
) {
    /**
     * Length prefixes keep different triples apart: ("ab", "", "x") gives "2:ab0:1:x".
     */
    val key: String get() = listOf(provider, account, device).joinToString("") { "${it.length}:$it" }
}
