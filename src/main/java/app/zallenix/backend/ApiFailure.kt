package app.zallenix.backend

import java.io.IOException

/** Backend failure carrying HTTP status and server error code. */
class ApiFailure(val status: Int, val code: String, val revision: Long? = null) : IOException("$status: $code")
