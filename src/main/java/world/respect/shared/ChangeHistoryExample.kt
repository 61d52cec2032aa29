package world.respect.shared

import androidx.lifecycle.SavedStateHandle
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.koin.core.context.startKoin
import world.respect.datalayer.SchoolDataSource
import world.respect.datalayer.http.school.DataAndChangeHistory
import world.respect.datalayer.school.model.ChangeHistoryTableEnum
import world.respect.datalayer.school.model.Person
import world.respect.shared.di.appKoinModule
import world.respect.shared.domain.account.RespectAccountManager
import world.respect.shared.navigation.ChangeHistory
import world.respect.shared.viewmodel.apps.changehistory.ChangeHistoryViewModel

/**
 * Shows the change-history screen of one record as text, as the app's navigation opens it.
 *
 * Arguments: a JSON file in the shape that POST person takes (its persons and change history are
 * stored, and the first person's account is made active), the record's guid, and its table.
 */
fun main(args: Array<String>) {
    // Fewer than three arguments throws here, before anything starts.
    val (file, guid, table) = args
    val koin = startKoin { modules(appKoinModule) }.koin
    val request = Json.decodeFromString(
        DataAndChangeHistory.serializer(Person.serializer()),
        File(file).readText(),
    )
    val schoolDataSource = koin.get<SchoolDataSource>()
    // Stored before the screen is built.
    runBlocking {
        schoolDataSource.personDataSource.store(request.data)
        schoolDataSource.changeHistoryDataSource.store(request.changeHistories)
    }
    val accountManager = koin.get<RespectAccountManager>()
    // An empty data list makes first() throw; the account is set before the view model receives
    // the manager.
    accountManager.activeAccount = request.data.first().guid

    // Unknown table text stops here, before any route is built.
    val tableEnum = ChangeHistoryTableEnum.fromValue(table) ?: error("Unknown table: $table")
    val route = ChangeHistory.create(guid, tableEnum)
    val viewModel = ChangeHistoryViewModel(
        SavedStateHandle(mapOf("guid" to route.guid, "table" to route.table)),
        accountManager,
    )
    val uiState = runBlocking {
        // Earlier states may have no groups yet; this waits for the first that has.
        viewModel.uiState.first { it.changeHistoryEntryWithWhoDid != null }
    }

    println(viewModel.appUiState.value.title?.resource?.text)
    uiState.changeHistoryEntryWithWhoDid.orEmpty().forEach { group ->
        println("${group.person.givenName} ${group.person.familyName}")
        group.changeHistoryEntry.forEach {
            println("  ${it.lastModified} ${it.table.value} ${it.entityGuid} (${it.guid})")
        }
    }
}
