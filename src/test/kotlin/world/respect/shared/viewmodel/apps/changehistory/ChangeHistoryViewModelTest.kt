/*
 * Tests the change history view model against the real app Koin module. setUp stores two people
 * and four history entries, all recorded against person p2, and sets p1 as the active account.
 * Each test builds the view model from a route's guid and table, then waits for the first UI state
 * whose grouped entries are loaded. startKoin is paired with stopKoin after each test so the next
 * setUp can start a fresh context.
 */
package world.respect.shared.viewmodel.apps.changehistory

import androidx.lifecycle.SavedStateHandle
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import world.respect.datalayer.SchoolDataSource
import world.respect.datalayer.school.model.ChangeHistoryEntry
import world.respect.datalayer.school.model.ChangeHistoryTableEnum
import world.respect.datalayer.school.model.Person
import world.respect.shared.di.appKoinModule
import world.respect.shared.domain.account.RespectAccountManager
import world.respect.shared.navigation.ChangeHistory

class ChangeHistoryViewModelTest {

    private lateinit var koin: Koin

    private val modified = Instant.parse("2026-12-01T10:00:00Z")

    @BeforeTest
    fun setUp() {
        koin = startKoin { modules(appKoinModule) }.koin
        val dataSource = koin.get<SchoolDataSource>()
        runBlocking {
            dataSource.personDataSource.store(listOf(Person("p1", "Ada", "Lovelace", modified),
                Person("p2", "Alan", "Turing", modified)))
            // The authors are p1, p2, p1 and "gone", which has no stored person.
            dataSource.changeHistoryDataSource.store(listOf("h1" to "p1", "h2" to "p2", "h3" to "p1", "h4" to "gone")
                .map { (guid, who) -> ChangeHistoryEntry(guid, ChangeHistoryTableEnum.PERSON, "p2", who, modified) })
        }
        koin.get<RespectAccountManager>().activeAccount = "p1"
    }

    @AfterTest
    fun tearDown() = stopKoin()

    /**
     * A null entry list means still loading, but an empty list counts as loaded. The wait fails
     * after 10 seconds.
     */
    private fun loadedScreen(guid: String): Pair<ChangeHistoryViewModel, ChangeHistoryUiState> {
        val route = ChangeHistory.create(guid, ChangeHistoryTableEnum.PERSON)
        val viewModel = ChangeHistoryViewModel(SavedStateHandle(mapOf("guid" to route.guid, "table" to route.table)),
            koin.get())
        return viewModel to runBlocking {
            withTimeout(10_000) { viewModel.uiState.first { it.changeHistoryEntryWithWhoDid != null } }
        }
    }

    @Test
    fun showsTheRecordsHistoryGroupedByWhoMadeEachChange() {
        val (viewModel, uiState) = loadedScreen("p2")
        assertEquals("Change history", viewModel.appUiState.value.title?.resource?.text)
        assertFalse(viewModel.appUiState.value.fabState.visible)
        // h1 and h3 group under Ada and h2 under Alan. h4 is absent because its author has no
        // stored person.
        assertEquals(
            listOf("Ada" to listOf("h1", "h3"), "Alan" to listOf("h2")),
            uiState.changeHistoryEntryWithWhoDid?.map { group ->
                group.person.givenName to group.changeHistoryEntry.map { it.guid }
            },
        )
    }

    @Test
    fun recordWithNoHistoryShowsEmptyList() {
        // Every seeded entry belongs to record p2, so p1 has no history.
        assertEquals(emptyList(), loadedScreen("p1").second.changeHistoryEntryWithWhoDid)
    }
}
