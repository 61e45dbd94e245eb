package app.zallenix.backend

/** The known prompt ids. */
object PromptId {
  const val HEALTH_CONNECT = "prompt:health-connect"
  /**
   * A new id constant is left out of all unless added here.
   */
  val all = setOf(HEALTH_CONNECT)
}
