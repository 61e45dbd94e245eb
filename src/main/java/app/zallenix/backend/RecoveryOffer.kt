package app.zallenix.backend

import app.zallenix.core.SessionDecision

/** One recovery option and whether it was chosen. */
data class RecoveryOffer(val decision: SessionDecision, val chosen: Boolean)
