package world.respect.datalayer.shared

import kotlin.time.Instant

/**
 * A model that knows when it was last modified and when it was stored.
 */
interface ModelWithTimes {
    val lastModified: Instant
    /**
     * Set by the store on saving; the since filter and permission times read this, not
     * lastModified.
     */
    val stored: Instant
}

/**
 * The latest stored time in the list, or null when the list is empty.
 */
fun List<ModelWithTimes>.maxLastStoredOrNull(): Instant? = maxOfOrNull { it.stored }
