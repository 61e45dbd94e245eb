@file:JvmName("ExperienceKt")

package app.zallenix.core

/** Beginner guidance stays active until the beginner has reached the base with the goal reached. */
fun Profile.appExperience(state: CoachState): Experience =
    if (
        experience == Experience.BEGINNER &&
        state.inBase &&
        state.goalReached != null
    ) {
        // Only the returned level changes; the profile's stored experience stays BEGINNER.
        Experience.INTERMEDIATE
    } else {
        experience
    }

fun simpleGuidance(profile: Profile, state: CoachState): Boolean =
    profile.appExperience(state) == Experience.BEGINNER
