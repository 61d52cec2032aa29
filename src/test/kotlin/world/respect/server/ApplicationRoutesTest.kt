/*
 * Tests the server through Ktor's testApplication, calling the routes under the api prefix with
 * bearer token p1. The tests cover person storage with listing headers and If-Modified-Since,
 * class paging, the permissions header on enrollment lists, change-history filters and a call with
 * no token.
 */
package world.respect.server

import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.time.Instant
import kotlinx.serialization.json.Json
import world.respect.datalayer.school.model.ChangeHistoryEntry
import world.respect.datalayer.school.model.Clazz
import world.respect.datalayer.school.model.Enrollment
import world.respect.datalayer.school.model.Person

class ApplicationRoutesTest {

    private val base = "/api/school/respect"

    /**
     * Posts a JSON body with the bearer token that every route needs.
     */
    private suspend fun HttpClient.postJson(path: String, body: String): HttpResponse = post("$base/$path") {
        bearerAuth("p1")
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    /**
     * The If-Modified-Since header is sent only when one is given.
     */
    private suspend fun HttpClient.getAs(path: String, ifModifiedSince: String? = null) = get("$base/$path") {
        bearerAuth("p1")
        ifModifiedSince?.also { header(HttpHeaders.IfModifiedSince, it) }
    }

    private fun person(guid: String) =
        """{"guid":"$guid","givenName":"Given $guid","familyName":"Family","lastModified":"2026-12-01T10:00:00Z"}"""

    private fun history(guid: String, table: String, entity: String, who: String) =
        """{"guid":"$guid","table":"$table","entityGuid":"$entity","whoGuid":"$who","lastModified":"2026-12-01T10:00:00Z"}"""

    @Test
    fun personIsStoredThenListedWithHeadersAndNotModifiedAfterward() = testApplication {
        application { module() }
        // An object body carries the data and the change history together.
        val body = """{"data":[${person("p1")}],"changeHistories":[${history("h1", "person", "p1", "p1")}]}"""
        assertEquals(HttpStatusCode.NoContent, client.postJson("person", body).status)

        val response = client.getAs("person")
        assertEquals(HttpStatusCode.OK, response.status)
        assertEquals(listOf("p1"), Json.decodeFromString<List<Person>>(response.bodyAsText()).map { it.guid })
        // The list responses are expected to carry a total count, Vary on Authorization and a
        // consistency header.
        assertEquals("1", response.headers[HttpHeaders.XTotalCount])
        assertEquals(HttpHeaders.Authorization, response.headers[HttpHeaders.Vary])
        assertNotNull(response.headers["X-Consistent-Through"])
        val lastModified = assertNotNull(response.headers[HttpHeaders.LastModified])

        // Sending back the same Last-Modified gives 304, and an older date gives 200; the
        // comparison is to the whole second.
        assertEquals(HttpStatusCode.NotModified, client.getAs("person", ifModifiedSince = lastModified).status)
        assertEquals(HttpStatusCode.OK, client.getAs("person", ifModifiedSince = "Mon, 01 Jan 2024 00:00:00 GMT").status)
    }

    @Test
    fun classesSentAsPlainArrayArePagedByOffsetAndLimit() = testApplication {
        application { module() }
        val classes = (1..3).joinToString(",") { """{"guid":"c$it","title":"Class $it","lastModified":"2026-12-01T10:00:00Z"}""" }
        // A plain JSON array is accepted as data with no change history.
        assertEquals(HttpStatusCode.NoContent, client.postJson("class", "[$classes]").status)

        // Offset 1 and limit 1 select the second of the three stored classes, while the total
        // count stays 3.
        val response = client.getAs("class?offset=1&limit=1")
        assertEquals(listOf("c2"), Json.decodeFromString<List<Clazz>>(response.bodyAsText()).map { it.guid })
        assertEquals("3", response.headers[HttpHeaders.XTotalCount])
        assertNotNull(response.headers[HttpHeaders.LastModified])
    }

    @Test
    fun enrollmentListSendsWhenPermissionsLastChanged() = testApplication {
        application { module() }
        // Before any enrollment is stored, the header shows DISTANT_PAST.
        assertEquals(Instant.DISTANT_PAST.toString(), client.getAs("enrollment").headers["X-Permissions-Last-Modified"])
        val enrollment = """{"guid":"e1","classUid":"c1","personUid":"p1","lastModified":"2026-12-01T10:00:00Z"}"""
        assertEquals(HttpStatusCode.NoContent, client.postJson("enrollment", "[$enrollment]").status)

        val response = client.getAs("enrollment")
        val enrollments = Json.decodeFromString<List<Enrollment>>(response.bodyAsText())
        assertEquals(listOf("e1"), enrollments.map { it.guid })
        // The header equals the stored time of e1, whose personUid p1 is also the bearer token
        // sent.
        assertEquals(enrollments.single().stored.toString(), response.headers["X-Permissions-Last-Modified"])
        assertEquals("1", response.headers[HttpHeaders.XTotalCount])
    }

    @Test
    fun changeHistorySentWithPersonsIsListedAndFiltered() = testApplication {
        application { module() }
        val histories = listOf(history("h1", "person", "p2", "p1"), history("h2", "person", "p2", "p2"),
            history("h3", "class", "c1", "p1")).joinToString(",")
        // The change-history entries are stored with the person whatever their table, so the class
        // entry h3 is stored too.
        client.postJson("person", """{"data":[${person("p2")}],"changeHistories":[$histories]}""")

        fun guidsOf(text: String) = Json.decodeFromString<List<ChangeHistoryEntry>>(text).map { it.guid }
        assertEquals(listOf("h1", "h2", "h3"), guidsOf(client.getAs("changehistory").bodyAsText()))
        // filterByWhoGuid=p1 keeps h1 and h3, the entries whose whoGuid is p1.
        assertEquals(listOf("h1", "h3"), guidsOf(client.getAs("changehistory?filterByWhoGuid=p1").bodyAsText()))
        assertEquals(listOf("h3"), guidsOf(client.getAs("changehistory?filterByTable=class").bodyAsText()))
        // A table value that no table has matches nothing, so the list is empty.
        assertEquals(listOf<String>(), guidsOf(client.getAs("changehistory?filterByTable=nothing").bodyAsText()))
    }

    @Test
    fun callWithoutBearerTokenIsUnauthorized() = testApplication {
        application { module() }
        // With no bearer token, the authenticate block answers 401.
        assertEquals(HttpStatusCode.Unauthorized, client.get("$base/person").status)
    }
}
