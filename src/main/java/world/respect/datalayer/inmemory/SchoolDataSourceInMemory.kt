/*
 * Implements SchoolDataSource by giving each of its four data sources a private InMemoryStore, so
 * each data source keeps its own list. A store call replaces items by guid and stamps each one's
 * stored time. A list call returns a factory of paging sources that filter the store's current
 * snapshot by the common guid and since parameters, plus any filter of that source. The
 * change-history source also keeps a set of entry guids marked as sent, which decides which
 * entries still count as pending. All state lives in one instance, and schoolDataKoinModule binds
 * it as a single.
 */
package world.respect.datalayer.inmemory

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.map
import world.respect.datalayer.DataLoadParams
import world.respect.datalayer.DataReadyState
import world.respect.datalayer.NoDataLoadedState
import world.respect.datalayer.SchoolDataSource
import world.respect.datalayer.school.ChangeHistoryDataSource
import world.respect.datalayer.school.ClassDataSource
import world.respect.datalayer.school.EnrollmentDataSource
import world.respect.datalayer.school.PersonDataSource
import world.respect.datalayer.school.model.ChangeHistoryEntry
import world.respect.datalayer.school.model.ChangeHistoryTableEnum
import world.respect.datalayer.school.model.Clazz
import world.respect.datalayer.school.model.Enrollment
import world.respect.datalayer.school.model.Person

/**
 * A school whose data is held in memory for as long as the process runs.
 */
class SchoolDataSourceInMemory : SchoolDataSource {

    override val classDataSource = object : ClassDataSource {
        // The copy sets stored to the time of the store call, which the since filter and
        // GetPermissionLastModifiedUseCase then compare.
        private val store = InMemoryStore<Clazz>({ it.guid }, { item, at -> item.copy(stored = at) })

        override suspend fun store(list: List<Clazz>) = store.store(list)

        override fun listAsPagingSource(params: DataLoadParams, listParams: ClassDataSource.GetListParams) =
            store.pagingSource(listParams.common)
    }

    override val enrollmentDataSource = object : EnrollmentDataSource {
        private val store = InMemoryStore<Enrollment>({ it.guid }, { item, at -> item.copy(stored = at) })

        override suspend fun store(list: List<Enrollment>) = store.store(list)

        // A null classUid keeps every enrollment; otherwise only those of that class are listed.
        override fun listAsPagingSource(loadParams: DataLoadParams, params: EnrollmentDataSource.GetListParams) =
            store.pagingSource(params.common) { params.classUid == null || it.classUid == params.classUid }
    }

    override val personDataSource = object : PersonDataSource {
        private val store = InMemoryStore<Person>({ it.guid }, { item, at -> item.copy(stored = at) })

        override suspend fun store(list: List<Person>) = store.store(list)

        // A guid not held gives NoDataLoadedState rather than null.
        override suspend fun findByGuid(loadParams: DataLoadParams, guid: String) =
            store.findByGuid(guid)?.let { DataReadyState(it) } ?: NoDataLoadedState

        override fun listAsPagingSource(loadParams: DataLoadParams, params: PersonDataSource.GetListParams) =
            store.pagingSource(params.common)
    }

    override val changeHistoryDataSource = object : ChangeHistoryDataSource {
        private val store = InMemoryStore<ChangeHistoryEntry>({ it.guid }, { item, at -> item.copy(stored = at) })

        // Concurrent set, never cleared: storing an entry again under the same guid keeps it
        // marked as sent.
        private val sentGuids: MutableSet<String> = ConcurrentHashMap.newKeySet()

        override suspend fun store(list: List<ChangeHistoryEntry>) = store.store(list)

        // The table is compared as a string with the enum's value, so a value that no table has,
        // such as "nothing", matches no entry.
        override fun listAsPagingSource(params: DataLoadParams, listParams: ChangeHistoryDataSource.GetListParams) =
            store.pagingSource(listParams.common) {
                (listParams.table == null || it.table.value == listParams.table) &&
                    (listParams.whoGuid == null || it.whoGuid == listParams.whoGuid)
            }

        // Emits again on every change to the store, filtering by the changed record's guid
        // (entityGuid), not the entry's own guid; with no match it emits a ready empty list.
        override fun findByGuidAsFlow(guid: String) = store.items.map { entries ->
            DataReadyState(entries.filter { it.entityGuid == guid })
        }

        // An entry is pending when its table matches, its entityGuid is one of the uids and its
        // guid was never marked sent; the entries keep the store's order.
        override suspend fun getPendingChangeHistoryEntries(tableId: ChangeHistoryTableEnum, uids: List<String>) =
            store.items.value.filter { it.table == tableId && it.entityGuid in uids && it.guid !in sentGuids }

        override suspend fun markSentToServer(changeHistoryEntry: List<ChangeHistoryEntry>) {
            // Adding a guid twice has no effect, because sentGuids is a set.
            sentGuids.addAll(changeHistoryEntry.map { it.guid })
        }
    }
}
