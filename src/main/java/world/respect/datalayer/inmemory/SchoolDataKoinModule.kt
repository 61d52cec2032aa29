package world.respect.datalayer.inmemory

import org.koin.core.qualifier.named
import org.koin.dsl.module
import world.respect.datalayer.SchoolDataSource
import world.respect.datalayer.school.domain.GetPermissionLastModifiedUseCase

/**
 * The Koin scope of one account; its id is the guid of the account's person.
 */
val AccountScope = named("account")

/**
 * One in-memory school, and what each account's scope holds.
 */
val schoolDataKoinModule = module {
    // One school for the whole app, shared by every account scope.
    single<SchoolDataSource> { SchoolDataSourceInMemory() }
    scope(AccountScope) {
        // id is the scope id, the person's guid; get() gives the shared school.
        scoped { GetPermissionLastModifiedUseCase(get(), id) }
    }
}
