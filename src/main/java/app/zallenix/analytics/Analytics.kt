package app.zallenix.analytics

import android.content.Context
import android.content.SharedPreferences

import com.posthog.PersonProfiles
import com.posthog.PostHog
import com.posthog.android.PostHogAndroid
import com.posthog.android.PostHogAndroidConfig

/**
 * PostHog wiring. Every call routes through here so there is exactly one
 * place that knows:
 *  - about the analytics/replay opt-in: PostHog starts opted out unless
 *    the user has agreed ([setAgreed]);
 *  - that person profiles are only built for identified users;
 *  - that crashes are captured automatically for the app's own package.
 */
object Analytics {

    private const val PREFS = "bao-analytics"
    /**
     * Checked with contains() before reading, because getBoolean's false default alone cannot tell
     * a refusal from no choice yet.
     */
    private const val CHOICE = "choice" // absent = not yet chosen; true/false = decision

    /**
     * Null until start(); until then prefs() is null, choice() null, agreed() false, and
     * setAgreed() stores nothing.
     */
    private var context: Context? = null

    /** @see BaoApplication */
    fun start(app: Context) {
        // The application context outlives any Activity, so keeping it here holds no screen alive.
        context = app.applicationContext
        val config = PostHogAndroidConfig(
            "YOUR_POSTHOG_API_KEY",
            "https://eu.i.posthog.com",
        )
        // Nothing tracked without explicit consent.
        config.optOut = !agreed()
        // Person profiles only for identified users.
        config.personProfiles = PersonProfiles.IDENTIFIED_ONLY
        config.captureApplicationLifecycleEvents = true
        // No automatic $screen events; screens are tracked explicitly via screen().
        config.captureScreenViews = false
        config.sessionReplay = true
        config.sessionReplayConfig.maskAllTextInputs = true
        config.sessionReplayConfig.maskAllImages = false
        config.sessionReplayConfig.screenshot = true
        config.errorTrackingConfig.autoCapture = true
        (config.errorTrackingConfig.inAppIncludes as? MutableList<String>)?.add("app.zallenix")
        PostHogAndroid.setup(app, config)
    }

    private fun prefs() = context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** True/false once remembered (including a refusal); null before any choice. */
    fun choice(): Boolean? =
        prefs()?.takeIf { it.contains(CHOICE) }?.getBoolean(CHOICE, false)

    fun agreed(): Boolean = choice() == true

    /** Remembers the choice on this device and opts analytics (including
     *  replay) in or out accordingly. */
    fun setAgreed(yes: Boolean) {
        // apply() updates the in-memory value at once, so track() below already sees agreed() as
        // true.
        prefs()?.edit()?.putBoolean(CHOICE, yes)?.apply()
        if (yes) {
            PostHog.optIn()
            track("analytics_opted_in") // opt-in is itself an event; opt-out is not tracked
        } else PostHog.optOut()
    }

    /** Identifies the user; dropped when analytics isn't agreed to. */
    fun identify(userId: String) {
        // Each entry point checks agreed() itself, so calls made before consent are dropped, not
        // queued.
        if (!agreed()) return
        PostHog.identify(userId)
    }

    /** Called on logout — drops the identity. */
    fun signedOut() = PostHog.reset()

    /** Records the user landing on a screen. */
    fun screen(name: String) {
        if (!agreed()) return
        PostHog.screen(name)
    }

    /** One flat API for all behavioral events. */
    fun track(event: String, properties: Map<String, Any?> = emptyMap()) {
        if (!agreed()) return
        PostHog.capture(event, properties = nonNull(properties))
    }

    /** Reports a caught-and-handled failure, tagged with where it happened. */
    fun error(failure: Throwable, where: String, properties: Map<String, Any?> = emptyMap()) {
        if (!agreed()) return
        // "where" replaces any same-named key already in properties.
        PostHog.captureException(failure, nonNull(properties + ("where" to where)))
    }

    /** Current variant of a flag, or null while disabled or unknown. */
    fun variant(flag: String): String? =
        if (!agreed()) null else PostHog.getFeatureFlag(flag)?.toString()

    /** Drops null values from the properties before they are sent. */
    private fun nonNull(properties: Map<String, Any?>): Map<String, Any> =
        properties.filterValues { it != null }
            .mapValues { it.value!! }

}
