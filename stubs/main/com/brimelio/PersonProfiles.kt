// Stand-in for the BrimeLio analytics SDK (not served under this name): person-profile modes.
package com.brimelio

/** When the SDK builds a person profile; the app asks for identified users only. */
enum class PersonProfiles { IDENTIFIED_ONLY }
