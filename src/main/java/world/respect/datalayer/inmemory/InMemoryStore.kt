package world.respect.datalayer.inmemory

import androidx.paging.PagingSource
import androidx.paging.PagingState
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import world.respect.datalayer.shared.GetListCommonParams
import world.respect.datalayer.shared.ModelWithTimes

/**
 * One table held in memory, in the order in which its items were stored.
 *
 * @param guidOf the guid that an item is replaced by
 * @param withStored a copy of the item with its stored time set
 */
class InMemoryStore<T : ModelWithTimes>(
    private val guidOf: (T) -> String,
    private val withStored: (T, Instant) -> T,
) {
    /**
     * Each store replaces the whole list; storing an empty list leaves an equal list, which emits
     * nothing.
     */
    val items = MutableStateFlow<List<T>>(emptyList())

    fun store(list: List<T>) {
        // One time for the whole batch, so items stored together share their stored time.
        val now = Clock.System.now()
        // When one list repeats a guid, the last item wins and keeps the first one's place.
        val newItems = list.associateBy(guidOf).values.map { withStored(it, now) }
        val newGuids = newItems.map(guidOf).toSet()
        // A replaced item leaves its old place and joins the end: storing [h1] over [h1, h2] gives
        // [h2, h1].
        items.update { current -> current.filterNot { guidOf(it) in newGuids } + newItems }
    }

    fun findByGuid(guid: String): T? = items.value.firstOrNull { guidOf(it) == guid }

    fun pagingSource(
        common: GetListCommonParams,
        filter: (T) -> Boolean = { true },
    ): () -> PagingSource<Int, T> = {
        OffsetLimitPagingSource {
            // Read at each load, so a page sees the items as they are then; since means stored
            // strictly after.
            items.value.filter {
                (common.guid == null || guidOf(it) == common.guid) &&
                    (common.since == null || it.stored > common.since) &&
                    filter(it)
            }
        }
    }
}

/**
 * Pages through a list: the key is the offset, and the load size is the limit.
 */
class OffsetLimitPagingSource<T : Any>(
    private val list: () -> List<T>,
) : PagingSource<Int, T>() {

    /**
     * No refresh key, so a refresh starts again at offset 0.
     */
    override fun getRefreshKey(state: PagingState<Int, T>): Int? = null

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, T> {
        val all = list()
        // Negative offsets become 0; offsets past the end give an empty last page.
        val offset = (params.key ?: 0).coerceIn(0, all.size)
        // loadSize must not be negative, since take throws on a negative count.
        val page = all.drop(offset).take(params.loadSize)
        val end = offset + page.size
        // With 5 items, offset 4 and size 2: item 5 alone, prevKey 2, nextKey null, 4 before, 0
        // after.
        return LoadResult.Page(
            data = page,
            prevKey = if (offset > 0) maxOf(0, offset - params.loadSize) else null,
            nextKey = if (end < all.size) end else null,
            itemsBefore = offset,
            itemsAfter = all.size - end,
        )
    }
}
