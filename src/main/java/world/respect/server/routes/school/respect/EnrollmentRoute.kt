/*
 * Registers GET and POST handlers for "enrollment" on a Ktor route. GET loads one offset/limit
 * page of enrollments, sets consistency, permission and total-count headers, and answers 304 when
 * the client's copy is still current. POST decodes enrollments plus change histories from the body
 * and stores them. The data source and the permission use case are resolved for each call through
 * the parameter lambdas, whose defaults read the call's account scope.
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
import world.respect.datalayer.school.EnrollmentDataSource
import world.respect.datalayer.school.domain.GetPermissionLastModifiedUseCase
import world.respect.datalayer.school.model.Enrollment
import world.respect.datalayer.shared.ModelWithTimes
import world.respect.datalayer.shared.maxLastStoredOrNull
import world.respect.server.util.ext.lastModified
import world.respect.server.util.ext.offsetLimitPagingLoadParams
import world.respect.server.util.ext.receiveDataAndChangeHistory
import world.respect.server.util.ext.requireAccountScope
import world.respect.server.util.ext.validateIfNotModifiedSince

/**
 * Serve enrollment endpoint for SchoolDataSource
 */
@Suppress("unused") //Use as Ktor Route Plugin
fun Route.EnrollmentRoute(
    schoolDataSource: (ApplicationCall) -> SchoolDataSource = { call ->
        call.requireAccountScope().get<SchoolDataSource>()
    },
    getPermissionLastModifiedUseCase: (ApplicationCall) -> GetPermissionLastModifiedUseCase? =
        { call -> call.requireAccountScope().get() }
) {

    // Resolved from the Koin root scope on first use, which is the first POST, not when the route
    // is set up.
    val json: Json by lazy {
        getKoin().scopeRegistry.rootScope.get<Json>()
    }

    get("enrollment") {
        // The listed enrollments depend on the caller's credentials, so caches must not reuse one
        // response for different Authorization headers.
        call.response.header(HttpHeaders.Vary, HttpHeaders.Authorization)
        val params = call.request.queryParameters.offsetLimitPagingLoadParams()
        // The trailing () invokes what listAsPagingSource returns, yielding the PagingSource that
        // is loaded below.
        val pagingSource = schoolDataSource(call).enrollmentDataSource.listAsPagingSource(
            loadParams = DataLoadParams(),
            params = EnrollmentDataSource.GetListParams.fromParams(
                call.request.queryParameters
            )
        ) ()

        val permissionLastModifiedUseCase = getPermissionLastModifiedUseCase(call)
        // Captured before the page is loaded, so X-Consistent-Through never names a moment later
        // than the start of the read.
        val consistentThrough = Clock.System.now()
        permissionLastModifiedUseCase?.also {
            call.response.header(
                "X-Permissions-Last-Modified",
                permissionLastModifiedUseCase().toString(),
            )
        }

        when(val result = pagingSource.load(params)) {
            is PagingSource.LoadResult.Page -> {
                // Only the first item is type-checked. An empty page yields null, so no
                // Last-Modified header is set and no 304 is possible.
                val modelsWithTimes = (result.data.firstOrNull() as? ModelWithTimes) ?.let {
                    result.data as List<ModelWithTimes>
                }
                call.response.header(
                    name = "X-Consistent-Through",
                    value = consistentThrough.toString(),
                )

                if(result.itemsBefore != PagingSource.LoadResult.Page.COUNT_UNDEFINED
                    && result.itemsAfter != PagingSource.LoadResult.Page.COUNT_UNDEFINED
                ) {
                    // The total is sent only when both counts are known. For example, itemsBefore
                    // 20, a page of 10 and itemsAfter 5 give 35.
                    call.response.header(
                        "X-Total-Count",
                        result.itemsBefore + result.itemsAfter + result.data.size
                    )
                }

                val maxLastStored = modelsWithTimes?.maxLastStoredOrNull()
                maxLastStored?.also {
                    call.response.lastModified(it)
                }

                // A 304 is sent only when at least one item has a stored time and the request's
                // If-Modified-Since check passes against it.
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

    post("enrollment") {
        val dataSource = schoolDataSource(call)
        val request = call.receiveDataAndChangeHistory(
            json = json,
            dataListSerializer = ListSerializer(Enrollment.serializer()),
            requestSerializer = DataAndChangeHistory.serializer(Enrollment.serializer())
        )

        // Enrollments are stored even when the request carries no change histories.
        dataSource.enrollmentDataSource.store(request.data)
        if(request.changeHistories.isEmpty()) {
            call.respond(HttpStatusCode.NoContent)
            return@post
        }

        //update change history resolution state
        dataSource.changeHistoryDataSource.store(request.changeHistories)
        // Runs after the histories are stored, so only histories already saved are marked as sent.
        dataSource.changeHistoryDataSource.markSentToServer(request.changeHistories)
        call.respond(HttpStatusCode.NoContent)
    }
}
