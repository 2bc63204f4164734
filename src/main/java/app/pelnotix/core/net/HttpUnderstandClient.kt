/*
 * Posts an UnderstandRequest as JSON to the service's understand endpoint and turns each reply
 * into an UnderstandResult. The bearer token is attached only when TokenProvider returns one. A
 * 200 body is decoded together with the x-model header, a 429 carries an optional reset time, and
 * other statuses and transport errors become Failed with a retry flag.
 */
package app.pelnotix.core.net

import app.pelnotix.core.account.TokenProvider
import app.pelnotix.core.model.QuotaError
import app.pelnotix.core.model.UnderstandRequest
import app.pelnotix.core.model.UnderstandResponse
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Real HTTP implementation. Status/transport refusals are typed outcomes, NOT
 * exceptions: 429 -> QuotaExceeded, everything else -> Failed (retryable
 * network/5xx, terminal 4xx). Cancellation and request encoding errors still throw.
 */
class HttpUnderstandClient(
    private val baseUrl: String,
    engine: HttpClient,
    private val auth: TokenProvider,
) : Understander {

    private val http = engine.config {
        install(HttpTimeout) {
            requestTimeoutMillis = 120_000
            connectTimeoutMillis = 10_000
        }
        // Without this, Ktor would throw on non-2xx replies before the status mapping below could
        // see them.
        expectSuccess = false
    }

    private val json = Json {
        // Lets the server add response fields without breaking decoding.
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    override suspend fun understand(request: UnderstandRequest): UnderstandResult {
        // Encoded outside the try, so a serialization error reaches the caller instead of becoming
        // Failed.
        val payload = json.encodeToString(request)
        return try {
            // trimEnd avoids a double slash, so a base ending in "/api/" still yields
            // "/api/understand".
            val response = http.post("${baseUrl.trimEnd('/')}/understand") {
                contentType(ContentType.Application.Json)
                // Signed-in users send their token; others send no Authorization header.
                auth.token()?.let { header("Authorization", "Bearer $it") }
                setBody(payload)
            }
            val body = response.bodyAsText()
            when (response.status.value) {
                // A 200 whose body fails to decode is reported as retryable bad_response.
                200 -> runCatching {
                    UnderstandResult.Ok(
                        json.decodeFromString<UnderstandResponse>(body),
                        model = response.headers["x-model"],
                    )
                }.getOrElse { UnderstandResult.Failed("bad_response", retryable = true) }

                429 -> UnderstandResult.QuotaExceeded(
                    resetsAt = runCatching {
                        // resetsAt stays null when the 429 body is not a QuotaError.
                        json.decodeFromString<QuotaError>(body).resetsAt
                    }.getOrNull(),
                )
                // These must come before the 400..499 range, which would otherwise catch them; 404
                // gives bad_request_404 and 502 gives server_502.
                401, 403 -> UnderstandResult.Failed("unauthorized", retryable = false)
                413 -> UnderstandResult.Failed("too_large", retryable = false)
                in 400..499 -> UnderstandResult.Failed("bad_request_${response.status.value}", retryable = false)
                else -> UnderstandResult.Failed("server_${response.status.value}", retryable = true)
            }
        } catch (e: CancellationException) {
            // Rethrown so the generic catch below does not swallow coroutine cancellation.
            throw e
        } catch (e: Exception) {
            // Names what went wrong (collapsed to one line, capped) rather than a flat "unreachable".
            val detail = (e.message ?: e::class.simpleName.orEmpty())
                .replace(Regex("\\s+"), " ")
                .take(160)
            // A message such as "Connection\n  refused" becomes "network: Connection refused".
            UnderstandResult.Failed("network: $detail", retryable = true)
        }
    }
}
