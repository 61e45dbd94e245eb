/*
 * Pairs today's race estimate with an optional one for race day.
 */
package app.zallenix.backend

data class RaceEstimates(val today: RaceEstimate, val raceDay: RaceEstimate?)
