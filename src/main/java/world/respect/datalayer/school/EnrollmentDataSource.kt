/*
 * Declares how enrollments are stored and listed, with an optional filter by class.
 */
package world.respect.datalayer.school

import androidx.paging.PagingSource
import io.ktor.util.StringValues
import world.respect.datalayer.DataLayerParams
import world.respect.datalayer.DataLoadParams
import world.respect.datalayer.school.model.Enrollment
import world.respect.datalayer.shared.GetListCommonParams

interface EnrollmentDataSource {

    data class GetListParams(
        val common: GetListCommonParams = GetListCommonParams(),
        val classUid: String? = null,
    ) {
        companion object {
            /**
             * Reads FILTER_BY_CLASS_UID; a missing value leaves classUid null.
             */
            fun fromParams(stringValues: StringValues) = GetListParams(
                common = GetListCommonParams.fromParams(stringValues),
                classUid = stringValues[DataLayerParams.FILTER_BY_CLASS_UID],
            )
        }
    }

    suspend fun store(list: List<Enrollment>)

    fun listAsPagingSource(
        loadParams: DataLoadParams,
        params: GetListParams,
    ): () -> PagingSource<Int, Enrollment>
}
