/*
 * Sends sync requests to a relay over HTTP with a bearer token from the account, and turns replies
 * into typed responses. Pull and push each make one JSON request, while media moves in two steps:
 * a relay call returns a link, then the bytes go straight to or from that link. All requests share
 * one derived client whose timeouts apply to every call. Transport errors and bad statuses become
 * SyncException, and coroutine cancellation is rethrown unchanged, so callers such as Sync.run
 * only need to catch SyncException.
 */
package app.pelnotix.core.sync

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

import app.pelnotix.core.account.TokenProvider

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A document body as text: null for a missing or JSON null body. */
fun JsonElement?.asText(json: Json): String? =
    when (val e = this) {
        // Both a missing element and an explicit JSON null give no text, so the caller sees null
        // either way.
        null, JsonNull -> null
        // An object is re-encoded with the given Json; anything else is its JSON text.
        is JsonObject -> json.encodeToString(JsonObject.serializer(), e)
        else -> e.toString()
    }

/**
 * Client for the sync relay. Media transfer is two-step: the relay hands out
 * a link, and the bytes go to or come from that link directly.
 *
 * [engine] is the base HttpClient; this client derives its own configuration from it.
 */
class SyncClient(
    private val baseUrl: String,
    engine: HttpClient,
    private val auth: TokenProvider,
) {
    /**
     * Because expectSuccess is false, non-2xx replies come back as normal responses instead of
     * throwing, and each method judges the status itself.
     */
    private val http = engine.config {
        install(HttpTimeout) {
            requestTimeoutMillis = 60_000L
            connectTimeoutMillis = 10_000L
        }
        expectSuccess = false
    }

    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * Trailing slashes on the base are dropped first, so a base ending in "/api/" plus "/sync"
     * yields "/api/sync", not "/api//sync".
     */
    private fun url(path: String) = baseUrl.trimEnd('/') + path

    /**
     * Throws before any request is built, with the same flag as the unauthorized case.
     */
    private fun token(): String = auth.token() ?: throw SyncException("not logged in", true)

    /**
     * Only exactly 200 passes; a 201 or 204 fails as "server_201" or "server_204".
     */
    private suspend fun check(status: Int, text: String) {
        when (status) {
            200 -> Unit
            401, 403 -> throw SyncException("unauthorized", true)
            else -> throw SyncException("server_" + status)
        }
    }

    suspend fun pull(since: Long): PullResponse {
        val bearer = token()
        // Transport failures become SyncException; cancellation passes through.
        val resp = try {
            val target = url("/sync?since=$since")
            HttpStatement(HttpRequestBuilder().apply {
                url(target)
                header(HttpHeaders.Authorization, "Bearer $bearer")
                method = HttpMethod.Get
            }, http).execute()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw SyncException("network: ${e.message}")
        }
        // The body is read before the status check, so a failing reply is read too.
        val text = resp.bodyAsText()
        check(resp.status.value, text)
        // Keys that PullResponse does not declare are ignored because of ignoreUnknownKeys.
        return json.decodeFromString(text)
    }

    suspend fun push(changes: List<Change>): PushResponse {
        val bearer = token()
        // A deletion sends key, base and deleted=true with no body. An edit sends its body parsed
        // into nested JSON rather than as a quoted string, or JsonNull when there is no body.
        val body = buildJsonObject {
            put("changes", buildJsonArray {
                changes.forEach { c ->
                    add(buildJsonObject {
                        put("key", c.key)
                        put("base", c.base)
                        if (c.deleted) put("deleted", true)
                        else put("body", c.body?.let { json.parseToJsonElement(it) } ?: JsonNull)
                    })
                }
            })
        }
        val resp = try {
            val target = url("/sync")
            HttpStatement(HttpRequestBuilder().apply {
                method = HttpMethod.Post
                url(target)
                header(HttpHeaders.Authorization, "Bearer $bearer")
                contentType(ContentType.Application.Json)
                setBody(body.toString())
            }, http).execute()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw SyncException("network: ${e.message}")
        }
        val text = resp.bodyAsText()
        check(resp.status.value, text)
        return json.decodeFromString(text)
    }

    /**
     * Shared by upload and download; only the path differs, and the posted JSON carries just the
     * id.
     */
    private suspend fun mediaLink(path: String, id: String): MediaLink {
        val bearer = token()
        val resp = try {
            val target = url(path)
            HttpStatement(HttpRequestBuilder().apply {
                method = HttpMethod.Post
                url(target)
                header(HttpHeaders.Authorization, "Bearer $bearer")
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject { put("id", id) }.toString())
            }, http).execute()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw SyncException("network: ${e.message}")
        }
        val text = resp.bodyAsText()
        check(resp.status.value, text)
        return json.decodeFromString(text)
    }

    /** Requests an upload link, then PUTs raw bytes to it. */
    suspend fun uploadMedia(id: String, bytes: ByteArray): String {
        // The id returned is the one in the link reply, not the id passed in; Sync stores it as
        // the entry's media key.
        val link = mediaLink("/media", id)
        val resp = try {
            HttpStatement(HttpRequestBuilder().apply {
                method = HttpMethod.Put
                // The PUT to the link carries no Authorization header, only the raw bytes.
                url(link.url)
                contentType(ContentType.Application.OctetStream)
                setBody(bytes)
            }, http).execute()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw SyncException("network: ${e.message}")
        }
        // Any 2xx counts as a successful upload, whereas download accepts only 200.
        if (resp.status.value !in 200..299) {
            throw SyncException("upload_${resp.status.value}")
        }
        return link.id
    }

    /** Requests a download link, then GETs raw bytes. */
    suspend fun downloadMedia(id: String): ByteArray {
        val link = mediaLink("/media/get", id)
        val resp = try {
            HttpStatement(HttpRequestBuilder().apply {
                url(link.url)
                method = HttpMethod.Get
            }, http).execute()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw SyncException("network: ${e.message}")
        }
        if (resp.status.value != 200) throw SyncException("download_${resp.status.value}")
        // The whole response body is read into memory as one array.
        return resp.readRawBytes()
    }
}
