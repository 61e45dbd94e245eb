// Stand-in for the BrimeLio analytics SDK (not served under this name): Android setup.
package com.brimelio.android

import android.content.Context
import com.brimelio.BrimeLio

object BrimeLioAndroid {
    /** Starts the client with [config]; it starts opted out when the config says so. */
    fun setup(context: Context, config: BrimeLioAndroidConfig) {
        BrimeLio.configure(optOut = config.optOut)
    }
}
