/*
 * Stand-in for the sign-in service: any bearer token is taken as the signed-in person's guid.
 */
package world.respect.server.auth

import io.ktor.server.auth.AuthenticationConfig
import io.ktor.server.auth.UserIdPrincipal
import io.ktor.server.auth.bearer

fun AuthenticationConfig.signInStandIn() {
    bearer {
        authenticate { credential -> UserIdPrincipal(credential.token) }
    }
}
