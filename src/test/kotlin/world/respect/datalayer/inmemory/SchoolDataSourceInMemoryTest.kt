/*
 * Tests the in-memory school data source on a fresh SchoolDataSourceInMemory per test. They check
 * pending and sent change history, the since, guid and class filters, the counts of the last page,
 * replacement by guid along with the flow's new emission, and the permission time that
 * GetPermissionLastModifiedUseCase derives from enrollments.
 */
package world.respect.datalayer.inmemory

import androidx.paging.PagingSource
import io.ktor.http.parametersOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import world.respect.datalayer.DataLayerParams
import world.respect.datalayer.DataLoadParams
import world.respect.datalayer.ext.dataOrNull
import world.respect.datalayer.school.ChangeHistoryDataSource
import world.respect.datalayer.school.EnrollmentDataSource
import world.respect.datalayer.school.domain.GetPermissionLastModifiedUseCase
import world.respect.datalayer.school.model.ChangeHistoryEntry
import world.respect.datalayer.school.model.ChangeHistoryTableEnum
import world.respect.datalayer.school.model.Enrollment

class SchoolDataSourceInMemoryTest {

    private val dataSource = SchoolDataSourceInMemory()

    private val modified = Instant.parse("2026-12-01T10:00:00Z")

    private fun entry(guid: String, table: ChangeHistoryTableEnum, entity: String, who: String = "p1") =
        ChangeHistoryEntry(guid, table, entity, who, modified)

    private fun enrollment(guid: String, classUid: String, personUid: String) =
        Enrollment(guid, classUid, personUid, modified)

    /**
     * Calls the factory for a new paging source and loads one refresh page; the cast assumes the
     * load gives a Page.
     */
    private suspend fun <T : Any> (() -> PagingSource<Int, T>).page(offset: Int = 0, limit: Int = 100) =
        invoke().load(PagingSource.LoadParams.Refresh(offset, limit, false)) as PagingSource.LoadResult.Page

    @Test
    fun pendingEntriesAreThoseOfTheTableAndUidsNotYetMarkedSent() = runBlocking {
        val history = dataSource.changeHistoryDataSource
        history.store(listOf(entry("h1", ChangeHistoryTableEnum.PERSON, "p1"),
            entry("h2", ChangeHistoryTableEnum.PERSON, "p2"), entry("h3", ChangeHistoryTableEnum.PERSON, "p3"),
            entry("h4", ChangeHistoryTableEnum.CLASS, "p1")))

        // h3 is about p3 and h4 is in CLASS, so only h1 and h2 are pending.
        val pending = history.getPendingChangeHistoryEntries(ChangeHistoryTableEnum.PERSON, listOf("p1", "p2"))
        assertEquals(listOf("h1", "h2"), pending.map { it.guid })

        // Marking h1 sent leaves h2 as the only pending entry.
        history.markSentToServer(pending.take(1))
        assertEquals(listOf("h2"),
            history.getPendingChangeHistoryEntries(ChangeHistoryTableEnum.PERSON, listOf("p1", "p2")).map { it.guid })
    }

    @Test
    fun listParamsFilterBySinceGuidAndClass() = runBlocking {
        val history = dataSource.changeHistoryDataSource
        history.store(listOf(entry("h1", ChangeHistoryTableEnum.PERSON, "p1")))
        val firstStored = history.listAsPagingSource(DataLoadParams(), ChangeHistoryDataSource.GetListParams()).page()
            .data.single().stored
        // Makes the second store's stored time later than firstStored, because the since filter
        // keeps only items stored strictly after it, which excludes h1.
        Thread.sleep(5)
        history.store(listOf(entry("h2", ChangeHistoryTableEnum.PERSON, "p1"), entry("h3", ChangeHistoryTableEnum.CLASS, "c1")))

        suspend fun guidsFor(name: String, value: String) = history.listAsPagingSource(DataLoadParams(),
            ChangeHistoryDataSource.GetListParams.fromParams(parametersOf(name, value))).page().data.map { it.guid }

        // firstStored goes through toString and Instant.parse in fromParams.
        assertEquals(listOf("h2", "h3"), guidsFor(DataLayerParams.SINCE, firstStored.toString()))
        assertEquals(listOf("h2"), guidsFor(DataLayerParams.GUID, "h2"))

        dataSource.enrollmentDataSource.store(listOf(enrollment("e1", "c1", "p1"), enrollment("e2", "c2", "p1")))
        val inClass = dataSource.enrollmentDataSource.listAsPagingSource(DataLoadParams(),
            EnrollmentDataSource.GetListParams.fromParams(parametersOf(DataLayerParams.FILTER_BY_CLASS_UID, "c2"))).page()
        // Only e2 is in class c2.
        assertEquals(listOf("e2"), inClass.data.map { it.guid })
    }

    @Test
    fun lastPageCountsItemsBeforeAndAfter() = runBlocking {
        dataSource.enrollmentDataSource.store((1..5).map { enrollment("e$it", "c1", "p1") })
        // With 5 items, offset 4 and limit 2 give end 5, so itemsBefore is 4, itemsAfter is 5 - 5
        // = 0 and nextKey is null.
        val page = dataSource.enrollmentDataSource.listAsPagingSource(DataLoadParams(), EnrollmentDataSource.GetListParams())
            .page(offset = 4, limit = 2)
        assertEquals(listOf("e5"), page.data.map { it.guid })
        assertEquals(4, page.itemsBefore)
        assertEquals(0, page.itemsAfter)
        assertNull(page.nextKey)
    }

    @Test
    fun storingAgainReplacesByGuidAndFlowEmitsAgain() = runBlocking {
        val history = dataSource.changeHistoryDataSource
        history.store(listOf(entry("h1", ChangeHistoryTableEnum.PERSON, "p1")))
        // UNDISPATCHED starts collecting at once, so the first emission holds the first store
        // before the second one runs.
        val emissions = async(start = CoroutineStart.UNDISPATCHED) { history.findByGuidAsFlow("p1").take(2).toList() }
        history.store(listOf(entry("h1", ChangeHistoryTableEnum.PERSON, "p1", who = "p2"),
            entry("h2", ChangeHistoryTableEnum.PERSON, "p1"), entry("h3", ChangeHistoryTableEnum.PERSON, "p9")))

        // Each emission becomes pairs of guid and whoGuid; take(2) yields exactly the before and
        // after lists.
        val (before, after) = emissions.await().map { state -> state.dataOrNull().orEmpty().map { it.guid to it.whoGuid } }
        assertEquals(listOf("h1" to "p1"), before)
        // h1 is replaced in place of its old copy and now has who p2, h2 is added, and h3 is left
        // out because it is about p9.
        assertEquals(listOf("h1" to "p2", "h2" to "p1"), after)
    }

    @Test
    fun permissionTimeIsLatestStoredEnrollmentOfThePerson() = runBlocking {
        val useCase = GetPermissionLastModifiedUseCase(dataSource, "p1")
        dataSource.enrollmentDataSource.store(listOf(enrollment("e9", "c1", "p9")))
        // An enrollment of another person doesn't count, so the time is still DISTANT_PAST.
        assertEquals(Instant.DISTANT_PAST, useCase())

        dataSource.enrollmentDataSource.store(listOf(enrollment("e1", "c1", "p1")))
        val stored = dataSource.enrollmentDataSource.listAsPagingSource(DataLoadParams(),
            EnrollmentDataSource.GetListParams()).page().data.first { it.guid == "e1" }.stored
        // The time equals the stored time that e1 got from the store call.
        assertEquals(stored, useCase())
    }
}
