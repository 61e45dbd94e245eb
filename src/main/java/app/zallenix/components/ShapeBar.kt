/*
 * Holds a step kind, seconds, weight and an optional pace.
 */
package app.zallenix.components

import app.zallenix.core.Step

data class ShapeBar(val kind: Step.Kind, val seconds: Int, val weight: Float, val pace: Int? = null)
