package world.respect.shared.di

import org.koin.dsl.module
import world.respect.datalayer.inmemory.schoolDataKoinModule
import world.respect.shared.domain.account.RespectAccountManager

/**
 * The app's Koin module: the school data, the account scope and the account manager.
 */
val appKoinModule = module {
    // The app and its account scopes share the one school defined there.
    includes(schoolDataKoinModule)
    single { RespectAccountManager(getKoin()) }
}
