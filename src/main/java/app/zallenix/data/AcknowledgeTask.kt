/*
 * Forwards an acknowledgement of one id to the view model's backend.
 */
package app.zallenix.data

internal class AcknowledgeTask(
    private val model: AppViewModel,
    private val id: String,
) {
    private val backend get() = model.backend
    suspend fun acknowledge() {
        backend.acknowledge(id)
    }
}
