/*
 * A person's membership of a class; personUid is what GetPermissionLastModifiedUseCase matches
 * against.
 */
package world.respect.datalayer.school.model

import kotlin.time.Instant
import kotlinx.serialization.Serializable
import world.respect.datalayer.shared.ModelWithTimes

@Serializable
data class Enrollment(
    val guid: String,
    val classUid: String,
    val personUid: String,
    override val lastModified: Instant,
    override val stored: Instant = Instant.DISTANT_PAST,
) : ModelWithTimes
