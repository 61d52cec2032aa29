package world.respect.datalayer.shared

import io.ktor.util.StringValues
import kotlin.time.Instant
import world.respect.datalayer.DataLayerParams

/**
 * The list filters that every data source reads: one guid, and only what was stored after since.
 */
data class GetListCommonParams(
    val guid: String? = null,
    val since: Instant? = null,
) {
    companion object {
        /**
         * since must be an ISO-8601 instant; Instant.parse throws on any other text.
         */
        fun fromParams(stringValues: StringValues) = GetListCommonParams(
            guid = stringValues[DataLayerParams.GUID],
            since = stringValues[DataLayerParams.SINCE]?.let { Instant.parse(it) },
        )
    }
}
