/*
 * Starts the Ktor server and wires its plugins in order: Koin first, then JSON content
 * negotiation, then authentication, then the routes.
 */
package world.respect.server

import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.authenticate
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.serialization.json.Json
import org.koin.dsl.module
import org.koin.ktor.ext.getKoin
import org.koin.ktor.plugin.Koin
import world.respect.datalayer.inmemory.schoolDataKoinModule
import world.respect.server.auth.signInStandIn
import world.respect.server.routes.ChangeHistoryRoute
import world.respect.server.routes.school.respect.ClassRoute
import world.respect.server.routes.school.respect.EnrollmentRoute
import world.respect.server.routes.school.respect.PersonRoute

fun main() {
    // Reads PORT, defaulting to 8098; a value that isn't an integer makes toInt throw, so the
    // server doesn't start.
    val port = System.getenv("PORT")?.toInt() ?: 8098
    embeddedServer(Netty, port = port, module = Application::module).start(wait = true)
}

fun Application.module() {
    // Koin must be installed first, because the next line takes the Json from it.
    install(Koin) {
        modules(
            schoolDataKoinModule,
            module { single { Json { ignoreUnknownKeys = true } } },
        )
    }
    val koinJson = getKoin().get<Json>()
    install(ContentNegotiation) {
        json(koinJson)
    }
    install(Authentication) {
        signInStandIn()
    }
    routing {
        // Each route below needs an authenticated principal, so a call with no credentials gets
        // 401.
        authenticate {
            route("api/school/respect") {
                ClassRoute()
                EnrollmentRoute()
                PersonRoute()
                ChangeHistoryRoute()
            }
        }
    }
}
