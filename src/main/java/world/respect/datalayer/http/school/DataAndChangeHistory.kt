/*
 * Bundles a list of items with change history entries as one serializable object.
 */
package world.respect.datalayer.http.school

import kotlinx.serialization.Serializable
import world.respect.datalayer.school.model.ChangeHistoryEntry

/**
 * Serializing also needs a serializer for T.
 */
@Serializable
data class DataAndChangeHistory<T>(
    val data: List<T>,
    val changeHistories: List<ChangeHistoryEntry>
)
