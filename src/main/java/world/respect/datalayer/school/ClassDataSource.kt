/*
 * Declares how classes are stored and listed; listing returns a paging-source factory, so that
 * each call of the factory gives a new source over the current data.
 */
package world.respect.datalayer.school

import androidx.paging.PagingSource
import io.ktor.util.StringValues
import world.respect.datalayer.DataLoadParams
import world.respect.datalayer.school.model.Clazz
import world.respect.datalayer.shared.GetListCommonParams

interface ClassDataSource {

    data class GetListParams(
        val common: GetListCommonParams = GetListCommonParams(),
    ) {
        companion object {
            /**
             * Builds the params from request values, with the guid and since filters only.
             */
            fun fromParams(stringValues: StringValues) = GetListParams(
                common = GetListCommonParams.fromParams(stringValues),
            )
        }
    }

    suspend fun store(list: List<Clazz>)

    fun listAsPagingSource(
        params: DataLoadParams,
        listParams: GetListParams,
    ): () -> PagingSource<Int, Clazz>
}
