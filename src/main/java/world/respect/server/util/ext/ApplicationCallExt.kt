package world.respect.server.util.ext

import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.UserIdPrincipal
import io.ktor.server.auth.principal
import io.ktor.server.request.receiveText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import org.koin.core.scope.Scope
import org.koin.ktor.ext.getKoin
import world.respect.datalayer.http.school.DataAndChangeHistory
import world.respect.datalayer.inmemory.AccountScope

/**
 * The Koin scope of the signed-in account, created on first use; its id is the person's guid.
 */
fun ApplicationCall.requireAccountScope(): Scope {
    // Throws when there is no principal, so this is only for calls inside authenticate.
    val personGuid = requireNotNull(principal<UserIdPrincipal>()) { "No account is signed in" }.name
    // The same guid always gets the same scope, and so the same scoped use case.
    return getKoin().getOrCreateScope(personGuid, AccountScope)
}

/**
 * Reads the body: a JSON array is the data with no change history, an object is a
 * DataAndChangeHistory.
 */
suspend fun <T> ApplicationCall.receiveDataAndChangeHistory(
    json: Json,
    dataListSerializer: KSerializer<List<T>>,
    requestSerializer: KSerializer<DataAndChangeHistory<T>>,
): DataAndChangeHistory<T> {
    // The body can be read only once, so it is read as text and parsed before choosing a shape;
    // malformed JSON throws.
    val body = json.parseToJsonElement(receiveText())
    return if (body is JsonArray) {
        // A plain array carries no change history.
        DataAndChangeHistory(json.decodeFromJsonElement(dataListSerializer, body), emptyList())
    } else {
        json.decodeFromJsonElement(requestSerializer, body)
    }
}
