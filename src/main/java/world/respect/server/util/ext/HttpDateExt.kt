package world.respect.server.util.ext

import io.ktor.http.HttpHeaders
import io.ktor.http.fromHttpToGmtDate
import io.ktor.http.toHttpDate
import io.ktor.server.request.ApplicationRequest
import io.ktor.server.request.header
import io.ktor.server.response.ApplicationResponse
import io.ktor.server.response.header
import io.ktor.util.date.GMTDate
import kotlin.time.Instant

fun ApplicationResponse.lastModified(instant: Instant) {
    // HTTP dates hold whole seconds, so milliseconds are dropped here.
    header(HttpHeaders.LastModified, GMTDate(instant.toEpochMilliseconds()).toHttpDate())
}

/**
 * True when If-Modified-Since is sent and the instant, to the whole second (as HTTP dates are),
 * is not after it.
 */
fun ApplicationRequest.validateIfNotModifiedSince(instant: Instant): Boolean {
    val ifModifiedSince = header(HttpHeaders.IfModifiedSince)?.fromHttpToGmtDate() ?: return false
    // A stored time of 10:00:00.750 goes out as 10:00:00; when that date comes back, the epoch
    // seconds are equal, so nothing is modified. Comparing milliseconds would call it modified.
    return instant.epochSeconds <= ifModifiedSince.timestamp / 1000
}
