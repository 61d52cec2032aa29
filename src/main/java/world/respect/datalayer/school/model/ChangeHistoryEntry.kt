package world.respect.datalayer.school.model

import kotlin.time.Instant
import kotlinx.serialization.Serializable
import world.respect.datalayer.shared.ModelWithTimes

/**
 * One change: entityGuid is the guid of the changed record, whoGuid the person who changed it.
 */
@Serializable
data class ChangeHistoryEntry(
    val guid: String,
    val table: ChangeHistoryTableEnum,
    val entityGuid: String,
    val whoGuid: String,
    override val lastModified: Instant,
    override val stored: Instant = Instant.DISTANT_PAST,
) : ModelWithTimes
