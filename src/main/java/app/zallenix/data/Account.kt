/*
 * Lists the account states, from CHECKING through SIGNED_OUT and NEEDS_PROFILE to READY.
 */
package app.zallenix.data

enum class Account { CHECKING, SIGNED_OUT, NEEDS_PROFILE, READY }
