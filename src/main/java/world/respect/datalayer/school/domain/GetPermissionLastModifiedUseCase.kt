package world.respect.datalayer.school.domain

import androidx.paging.PagingSource
import kotlin.time.Instant
import world.respect.datalayer.DataLoadParams
import world.respect.datalayer.SchoolDataSource
import world.respect.datalayer.school.EnrollmentDataSource
import world.respect.datalayer.shared.maxLastStoredOrNull

/**
 * When the signed-in person's permissions last changed: the latest stored time among their
 * enrollments, or the distant past when they have none.
 */
class GetPermissionLastModifiedUseCase(
    private val schoolDataSource: SchoolDataSource,
    private val personGuid: String,
) {
    suspend operator fun invoke(): Instant {
        // Loads every enrollment as one page of Int.MAX_VALUE and filters by person here, because
        // the list params have no person filter.
        val enrollments = schoolDataSource.enrollmentDataSource.listAsPagingSource(
            loadParams = DataLoadParams(),
            params = EnrollmentDataSource.GetListParams(),
        )().load(PagingSource.LoadParams.Refresh(null, Int.MAX_VALUE, false))
        // An error or invalid result counts as having no enrollments.
        val page = enrollments as? PagingSource.LoadResult.Page ?: return Instant.DISTANT_PAST
        // Uses the stored time, not lastModified.
        return page.data.filter { it.personUid == personGuid }.maxLastStoredOrNull()
            ?: Instant.DISTANT_PAST
    }
}
