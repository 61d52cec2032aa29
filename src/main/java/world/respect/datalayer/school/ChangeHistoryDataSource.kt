package world.respect.datalayer.school

import androidx.paging.PagingSource
import io.ktor.util.StringValues
import kotlinx.coroutines.flow.Flow
import world.respect.datalayer.ChangeHistoryMarkSentToServer
import world.respect.datalayer.ChangeHistoryProvider
import world.respect.datalayer.DataLayerParams
import world.respect.datalayer.DataLoadParams
import world.respect.datalayer.DataLoadState
import world.respect.datalayer.school.model.ChangeHistoryEntry
import world.respect.datalayer.shared.GetListCommonParams

interface ChangeHistoryDataSource : ChangeHistoryProvider, ChangeHistoryMarkSentToServer {

    /**
     * @param table the table's value as sent, so that a value no table has matches nothing
     */
    data class GetListParams(
        val common: GetListCommonParams = GetListCommonParams(),
        val table: String? = null,
        val whoGuid: String? = null,
    ) {
        companion object {
            /**
             * A missing parameter gives null, which means no filter on that field.
             */
            fun fromParams(stringValues: StringValues) = GetListParams(
                common = GetListCommonParams.fromParams(stringValues),
                table = stringValues[DataLayerParams.FILTER_BY_TABLE],
                whoGuid = stringValues[DataLayerParams.FILTER_BY_WHO_GUID],
            )
        }
    }

    suspend fun store(list: List<ChangeHistoryEntry>)

    /**
     * Returns a factory, since a Paging source serves once and the Pager asks for a new one after
     * invalidation.
     */
    fun listAsPagingSource(
        params: DataLoadParams,
        listParams: GetListParams,
    ): () -> PagingSource<Int, ChangeHistoryEntry>

    /**
     * The entries about the record with the given guid, emitted again after each store.
     */
    fun findByGuidAsFlow(guid: String): Flow<DataLoadState<List<ChangeHistoryEntry>>>
}
