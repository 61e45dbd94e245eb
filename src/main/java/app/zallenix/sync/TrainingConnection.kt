package app.zallenix.sync

import app.zallenix.core.sync.WorkoutRemote
import java.io.Closeable

/**
 * An open link to a provider's watch, released with close().
 */
interface TrainingConnection : WorkoutRemote, Closeable
