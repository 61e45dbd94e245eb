// Stand-in for the BrimeLio analytics SDK (not served under this name): the calls the app makes,
// kept on the device. Nothing is sent anywhere.
package com.brimelio

import java.util.UUID

/**
 * The analytics client. Events captured while opted in are kept in [captured]; identity and the
 * opt-out state are held here too.
 */
object BrimeLio {
    /** One captured event as it would have been sent. */
    data class Event(val name: String, val distinctId: String, val properties: Map<String, Any>)

    val captured = mutableListOf<Event>()
    var optedOut = true
        private set
    var distinctId: String = UUID.randomUUID().toString()
        private set

    /** Applies the settings the Android setup hands over. */
    internal fun configure(optOut: Boolean) {
        optedOut = optOut
    }

    fun optIn() {
        optedOut = false
    }

    fun optOut() {
        optedOut = true
    }

    fun identify(distinctId: String) {
        if (optedOut) return
        this.distinctId = distinctId
    }

    /** Drops the identity: later events carry a fresh anonymous id. */
    fun reset() {
        distinctId = UUID.randomUUID().toString()
    }

    fun screen(screenTitle: String) = capture("\$screen", properties = mapOf("\$screen_name" to screenTitle))

    fun capture(event: String, properties: Map<String, Any>? = null) {
        if (optedOut) return
        captured += Event(event, distinctId, properties.orEmpty())
    }

    fun captureException(throwable: Throwable, properties: Map<String, Any>? = null) =
        capture(
            "\$exception",
            properties = properties.orEmpty() + mapOf(
                "\$exception_type" to throwable.javaClass.name,
                "\$exception_message" to (throwable.message ?: ""),
            ),
        )

    /** Flags come from the service, which is never reached here, so every flag is unknown. */
    fun getFeatureFlag(key: String): Any? = null
}
