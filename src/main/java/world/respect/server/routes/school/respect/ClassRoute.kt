/*
 * Sets up two Ktor routes for the class endpoint. GET loads one offset/limit page of classes from
 * the caller's school data source and answers with consistency, total-count and caching headers.
 * POST stores a batch of classes together with their change histories. Both routes get their data
 * source per call through the injected function, which by default takes it from the account scope
 * of the request. GET takes its consistency timestamp before loading the page, and may answer 304
 * Not Modified based on the newest stored time in that page.
 */
package world.respect.server.routes.school.respect

import androidx.paging.PagingSource
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlin.time.Clock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.koin.ktor.ext.getKoin
import world.respect.datalayer.DataLoadParams
import world.respect.datalayer.SchoolDataSource
import world.respect.datalayer.http.school.DataAndChangeHistory
import world.respect.datalayer.school.ClassDataSource
import world.respect.datalayer.school.model.Clazz
import world.respect.datalayer.shared.ModelWithTimes
import world.respect.datalayer.shared.maxLastStoredOrNull
import world.respect.server.util.ext.lastModified
import world.respect.server.util.ext.offsetLimitPagingLoadParams
import world.respect.server.util.ext.receiveDataAndChangeHistory
import world.respect.server.util.ext.requireAccountScope
import world.respect.server.util.ext.validateIfNotModifiedSince

/**
 * API endpoint for classes:
 *
 * GET /class: Returns a list of classes
 */
fun Route.ClassRoute(
    schoolDataSource: (ApplicationCall) -> SchoolDataSource =  { call ->
        call.requireAccountScope().get<SchoolDataSource>()
    }
) {
    // Resolved from Koin on the first POST and reused after that; it decodes the request body.
    val json: Json by lazy { getKoin().get<Json>() }

    get("class") {
        // The data comes from the caller's account scope, so caches must keep a separate copy for
        // each Authorization header.
        call.response.header(HttpHeaders.Vary, HttpHeaders.Authorization)

        val pagingParams = call.request.queryParameters.offsetLimitPagingLoadParams()

        val pagingSource = schoolDataSource(call).classDataSource.listAsPagingSource(
            params = DataLoadParams(),
            listParams = ClassDataSource.GetListParams.fromParams(call.request.queryParameters)
        ).invoke()

        //This must be done before load is called below so that changes that occur during load can be
        //received when the client next checks for updates.
        val consistentThrough = Clock.System.now()

        val loadResult = pagingSource.load(pagingParams)
        when(loadResult) {
            is PagingSource.LoadResult.Error -> throw loadResult.throwable
            is PagingSource.LoadResult.Page -> {
                // Only the first element's type is checked. An empty page gives null here, so no
                // Last-Modified header is set and an empty list is sent.
                val modelsWithTimes = if(loadResult.data.firstOrNull() is ModelWithTimes) {
                    @Suppress("UNCHECKED_CAST")
                    loadResult.data as List<ModelWithTimes>
                } else {
                    null
                }
                call.response.header(
                    "X-Consistent-Through",
                    consistentThrough.toString()
                )
                if(loadResult.itemsBefore != PagingSource.LoadResult.Page.COUNT_UNDEFINED
                    && loadResult.itemsAfter != PagingSource.LoadResult.Page.COUNT_UNDEFINED
                ) {
                    // Sent only when both counts are known. For example, 20 items before, 35 after
                    // and a page of 10 give a total of 65.
                    val total = loadResult.itemsBefore + loadResult.itemsAfter + loadResult.data.size
                    call.response.header(
                        HttpHeaders.XTotalCount,
                        total
                    )
                }

                val lastModified = modelsWithTimes?.maxLastStoredOrNull()
                if(lastModified != null) {
                    call.response.lastModified(lastModified)
                }

                // The full list is sent when there is no timestamp or when the conditional request
                // check does not pass.
                if(lastModified == null || !call.request.validateIfNotModifiedSince(lastModified)) {
                    call.respond<List<Clazz>>(loadResult.data)

                }else {
                    call.respond(HttpStatusCode.NotModified)
                }
            }

            else -> call.respond(HttpStatusCode.BadRequest)
        }
    }


    // Stores the classes first, then their change histories, then marks those histories as sent to
    // the server.
    post("class") {
        val dataSource = schoolDataSource(call)
        val clazzData = call.receiveDataAndChangeHistory(
            json = json,
            dataListSerializer = ListSerializer(Clazz.serializer()),
            requestSerializer = DataAndChangeHistory.serializer(Clazz.serializer())
        )
        dataSource.classDataSource.store(clazzData.data)

        // Both history calls are skipped when the request carries no change histories.
        if(clazzData.changeHistories.isNotEmpty()) {
            dataSource.changeHistoryDataSource.store(clazzData.changeHistories)
            dataSource.changeHistoryDataSource.markSentToServer(clazzData.changeHistories)
        }

        // Answers 204 with no body. A decoding or storage failure throws before this line is
        // reached.
        call.respond(HttpStatusCode.NoContent)
    }
}
