package app.zallenix.backend

import java.io.IOException

/** Where the session survives a restart. */
interface SessionStorage {
  /**
   * load declares no IOException, while save may throw one.
   */
  fun load(): Session?
  @Throws(IOException::class)
  fun save(session: Session?)
}
