package world.respect.datalayer

import world.respect.datalayer.school.model.ChangeHistoryEntry

/**
 * Records that a batch of change history entries reached the server, so they are not reported as
 * pending again.
 */
interface ChangeHistoryMarkSentToServer {

    /**
     * Marks the entries as having been sent to the server.
     */
    suspend fun markSentToServer(
        changeHistoryEntry: List<ChangeHistoryEntry>
    )
}
