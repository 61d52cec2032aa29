/*
 * Serves GET and POST on "person", resolving a SchoolDataSource for each call through the
 * injectable lambda. GET turns the query string into list filters and an offset/limit page
 * request, loads one page from the person paging source, then sets consistency, total-count and
 * Last-Modified headers before answering with the page or 304. POST receives persons with their
 * change histories and stores the persons before the histories. Json comes lazily from Koin's root
 * scope and only POST uses it.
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
import world.respect.datalayer.school.PersonDataSource
import world.respect.datalayer.school.model.Person
import world.respect.datalayer.shared.ModelWithTimes
import world.respect.datalayer.shared.maxLastStoredOrNull
import world.respect.server.util.ext.lastModified
import world.respect.server.util.ext.offsetLimitPagingLoadParams
import world.respect.server.util.ext.receiveDataAndChangeHistory
import world.respect.server.util.ext.requireAccountScope
import world.respect.server.util.ext.validateIfNotModifiedSince

/**
 * By default the data source comes from the call's account scope, so the account scope is required
 * for both handlers.
 */
fun Route.PersonRoute(
    schoolDataSource: (ApplicationCall) -> SchoolDataSource = { call ->
        call.requireAccountScope().get<SchoolDataSource>()
    }
) {

    // Resolved on first access, which happens in the first POST and not when the route is
    // registered.
    val json: Json by lazy {
        getKoin().scopeRegistry.rootScope.get<Json>()
    }


    get("person") {
        val schoolDataSource = schoolDataSource(call)
        // Results depend on the caller's account, so caches must keep responses apart by
        // Authorization.
        call.response.header(HttpHeaders.Vary, HttpHeaders.Authorization)

        val getListParams = PersonDataSource.GetListParams.fromParams(call.request.queryParameters)

        val pagingLoadParams = call.request.queryParameters.offsetLimitPagingLoadParams()
        // listAsPagingSource yields a factory; the trailing () invokes it to get the PagingSource
        // that is loaded below.
        val pagingSource = schoolDataSource.personDataSource.listAsPagingSource(
            loadParams = DataLoadParams(),
            params = getListParams,
        )()

        // Taken before the load, so the X-Consistent-Through time is never later than the read.
        val atTime = Clock.System.now()

        when(val result = pagingSource.load(pagingLoadParams)) {
            is PagingSource.LoadResult.Page -> {
                // The list is only treated as models with times when its first item is one
                @Suppress("UNCHECKED_CAST")
                val modelsWithTimes = if(result.data.firstOrNull() is ModelWithTimes) {
                    result.data as List<ModelWithTimes>
                }else {
                    null
                }
                call.response.header("X-Consistent-Through", atTime.toString())
                // An unknown count is COUNT_UNDEFINED, so the total is only sent when both counts
                // are known; for example 20 before, 5 after and 10 loaded gives 35.
                if(result.itemsBefore != PagingSource.LoadResult.Page.COUNT_UNDEFINED &&
                    result.itemsAfter != PagingSource.LoadResult.Page.COUNT_UNDEFINED)
                    call.response.header("X-Total-Count", result.itemsBefore + result.itemsAfter + result.data.size)

                // Stays null when the page is empty, its items are not models with times, or no
                // item has a stored time.
                val maxLastStored = modelsWithTimes?.maxLastStoredOrNull()
                if(maxLastStored != null)
                    call.response.lastModified(maxLastStored)

                // The headers set above are still sent with a 304.
                if(maxLastStored != null && call.request.validateIfNotModifiedSince(maxLastStored)) {
                    call.respond(HttpStatusCode.NotModified)
                }else {
                    call.respond(result.data)
                }
            }

            is PagingSource.LoadResult.Error -> throw result.throwable
            is PagingSource.LoadResult.Invalid -> call.respond(HttpStatusCode.BadRequest)
        }

    }

    post("person") {
        val schoolDataSource = schoolDataSource(call)
        val receivePersons = call.receiveDataAndChangeHistory(json, ListSerializer(Person.serializer()),
            DataAndChangeHistory.serializer(Person.serializer()))
        // Persons are stored first, so if that store throws, no change history is stored or
        // marked.
        schoolDataSource.personDataSource.store(receivePersons.data)
        // Histories are stored and then marked as sent to the server, only when the request
        // carried any.
        if(receivePersons.changeHistories.isNotEmpty()) {
            schoolDataSource.changeHistoryDataSource.store(receivePersons.changeHistories)
            schoolDataSource.changeHistoryDataSource.markSentToServer(receivePersons.changeHistories)
        }

        // A failure in any store call propagates as an exception instead of reaching this 204
        // reply.
        call.respond(HttpStatusCode.NoContent)
    }
}
