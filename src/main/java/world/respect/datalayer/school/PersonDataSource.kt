/*
 * Declares how persons are stored, found by guid and listed as a paging-source factory.
 */
package world.respect.datalayer.school

import androidx.paging.PagingSource
import io.ktor.util.StringValues
import world.respect.datalayer.DataLoadParams
import world.respect.datalayer.DataLoadState
import world.respect.datalayer.school.model.Person
import world.respect.datalayer.shared.GetListCommonParams

interface PersonDataSource {

    data class GetListParams(
        val common: GetListCommonParams = GetListCommonParams(),
    ) {
        companion object {
            fun fromParams(stringValues: StringValues) = GetListParams(
                common = GetListCommonParams.fromParams(stringValues),
            )
        }
    }

    suspend fun store(list: List<Person>)

    /**
     * The in-memory source answers a guid it doesn't hold with NoDataLoadedState.
     */
    suspend fun findByGuid(loadParams: DataLoadParams, guid: String): DataLoadState<Person>

    fun listAsPagingSource(
        loadParams: DataLoadParams,
        params: GetListParams,
    ): () -> PagingSource<Int, Person>
}
