package world.respect.shared.domain.account

import org.koin.core.Koin
import org.koin.core.scope.Scope
import world.respect.datalayer.inmemory.AccountScope

/**
 * Holds the active account: the guid of the person who is signed in.
 */
class RespectAccountManager(private val koin: Koin) {

    var activeAccount: String? = null

    /**
     * The Koin scope of the active account, created on first use.
     */
    fun requireActiveAccountScope(): Scope {
        // Throws IllegalStateException until activeAccount is set; the scope is keyed by person
        // guid, as on the server.
        val personGuid = checkNotNull(activeAccount) { "No account is active" }
        return koin.getOrCreateScope(personGuid, AccountScope)
    }
}
