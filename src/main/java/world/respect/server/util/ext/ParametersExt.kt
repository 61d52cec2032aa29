/*
 * Builds a paging refresh request from the offset and limit query parameters.
 */
package world.respect.server.util.ext

import androidx.paging.PagingSource
import io.ktor.http.Parameters
import world.respect.datalayer.DataLayerParams

/**
 * Limit used when the request sends none.
 */
private const val DEFAULT_PAGE_SIZE = 100

/**
 * The page that the offset and limit parameters ask for.
 */
fun Parameters.offsetLimitPagingLoadParams(): PagingSource.LoadParams<Int> =
    PagingSource.LoadParams.Refresh(
        key = this[DataLayerParams.OFFSET]?.toInt() ?: 0,
        loadSize = this[DataLayerParams.LIMIT]?.toInt() ?: DEFAULT_PAGE_SIZE,
        placeholdersEnabled = false,
    )
