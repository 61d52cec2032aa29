package world.respect.datalayer

import world.respect.datalayer.school.model.ChangeHistoryEntry
import world.respect.datalayer.school.model.ChangeHistoryTableEnum

/**
 * Supplies the change history entries still waiting to be sent, looked up by table and by the uids
 * of the changed rows.
 */
interface ChangeHistoryProvider {

    /**
     * Get all of the pending changes
     *
     * @param uids uids that were updated
     */
    suspend fun getPendingChangeHistoryEntries(
        tableId: ChangeHistoryTableEnum,
        uids: List<String>
    ) : List<ChangeHistoryEntry>
}
