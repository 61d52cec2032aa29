/*
 * Serves GET "changehistory" by loading one offset/limit page from the caller's school change
 * history and replying with its items. The query parameters set both the list filter and the page
 * window. Before the body is sent, the page is used to set headers for the consistency time, the
 * total count and Last-Modified. A conditional request can get 304 Not Modified instead of the
 * data.
 */
package world.respect.server.routes

import androidx.paging.PagingSource
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlin.time.Clock
import world.respect.datalayer.DataLoadParams
import world.respect.datalayer.SchoolDataSource
import world.respect.datalayer.school.ChangeHistoryDataSource
import world.respect.datalayer.shared.ModelWithTimes
import world.respect.datalayer.shared.maxLastStoredOrNull
import world.respect.server.util.ext.lastModified
import world.respect.server.util.ext.offsetLimitPagingLoadParams
import world.respect.server.util.ext.requireAccountScope
import world.respect.server.util.ext.validateIfNotModifiedSince

/**
 * Provides a route for retrieving the history of changes from the Change History Datasource in a
 * paging source.
 *
 * Note on timestamp consistency :
 *  e.g. offset/limit pagings of change log records can be inconsistent(items inserted as pages
 *  are loaded). The server will include a consistency timestamp header(X-Consistent-Through)
 *  taken before the page is loaded.
 *
 * @param schoolDataSource Data source for loading the ChangeHistory for a school
 */
fun Route.ChangeHistoryRoute(
    schoolDataSource: (ApplicationCall) -> SchoolDataSource = {
        it.requireAccountScope().get<SchoolDataSource>()
    },
) {
    get("changehistory") {
        val schoolDataSource = schoolDataSource(call)

        // The data source is resolved per caller, so caches must key responses on the
        // Authorization header.
        call.response.header(HttpHeaders.Vary, HttpHeaders.Authorization)
        val getListParams = ChangeHistoryDataSource.GetListParams.fromParams(
            call.request.queryParameters,
        )
        val loadParams = call.request.queryParameters.offsetLimitPagingLoadParams()
        val pagingSource = schoolDataSource.changeHistoryDataSource.listAsPagingSource(
            params = DataLoadParams(),
            listParams = getListParams
        ).invoke()

        // Read before the load, so any record stored while the page is being read is later than
        // this time.
        val consistentThrough = Clock.System.now()
        val result = pagingSource.load(loadParams)
        // An Error is rethrown for Ktor's error handling to answer, and an Invalid result becomes
        // 400.
        when(result) {
            is PagingSource.LoadResult.Error -> throw result.throwable
            is PagingSource.LoadResult.Invalid -> call.respond(HttpStatusCode.BadRequest)
            is PagingSource.LoadResult.Page -> {
                // Only the first item is checked before the whole list is cast; an empty page
                // gives null, so no Last-Modified is set.
                @Suppress("UNCHECKED_CAST")
                val modelsWithTimes = if(
                    result.data.firstOrNull() is ModelWithTimes
                ) {
                    result.data as List<ModelWithTimes>
                }else {
                    null
                }

                call.response.header(
                    "X-Consistent-Through",
                    consistentThrough.toString()
                )

                if(
                    result.itemsBefore != PagingSource.LoadResult.Page.COUNT_UNDEFINED &&
                    result.itemsAfter != PagingSource.LoadResult.Page.COUNT_UNDEFINED
                ) {
                    // For example, itemsBefore 20, itemsAfter 35 and a 10-item page give
                    // X-Total-Count 55.
                    val totalItems = result.itemsBefore + result.itemsAfter + result.data.size
                    call.response.header("X-Total-Count", totalItems)
                }

                val maxLastStored = modelsWithTimes?.maxLastStoredOrNull()
                if(maxLastStored != null)
                    call.response.lastModified(maxLastStored)

                // The conditional check runs only when the page has a stored time; otherwise the
                // full body is always sent.
                if(maxLastStored != null && call.request.validateIfNotModifiedSince(maxLastStored)){
                    call.respond(HttpStatusCode.NotModified)
                }else {
                    call.respond(result.data)
                }
            }
        }
    }
}
