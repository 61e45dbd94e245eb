// Stand-in for the BrimeLio analytics SDK (not served under this name): the Android settings the
// app fills in. The key and host are kept but never contacted.
package com.brimelio.android

import com.brimelio.PersonProfiles

class BrimeLioAndroidConfig(val apiKey: String, val host: String) {
    var optOut = false
    var personProfiles = PersonProfiles.IDENTIFIED_ONLY
    var captureApplicationLifecycleEvents = false
    var captureScreenViews = true
    var sessionReplay = false
    val sessionReplayConfig = SessionReplayConfig()
    val errorTrackingConfig = ErrorTrackingConfig()

    class SessionReplayConfig {
        var maskAllTextInputs = true
        var maskAllImages = true
        var screenshot = false
    }

    class ErrorTrackingConfig {
        var autoCapture = false
        val inAppIncludes: List<String> = mutableListOf()
    }
}
