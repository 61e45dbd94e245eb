package app.zallenix.backend

/** The runner's usual resting pulse (from [restingHrDays] days) and HRV range; null while still being learned. */
data class Baselines(val restingHr: Int?, val restingHrDays: Int, val hrvLow: Int?, val hrvHigh: Int?)
