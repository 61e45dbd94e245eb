package app.zallenix.data

import app.zallenix.core.SessionDecision

// The session decision of today's recovery offer in the snapshot; null when there is no offer.
fun recoveryDecision(state: AppState): SessionDecision? = state.snapshot?.recovery?.decision
