/*
 * Posts a serialized voice request once to the base URL's /voice path and turns the outcome into a
 * VoiceResult. transcribe builds the JSON body, adds a bearer token when the provider gives one,
 * and passes the status and body text to toResult. Transport exceptions become retryable network
 * failures, while coroutine cancellation is rethrown.
 */
package app.pelnotix.core.net

import app.pelnotix.core.account.TokenProvider
import app.pelnotix.core.model.QuotaError
import app.pelnotix.core.model.VoiceRequest
import app.pelnotix.core.model.VoiceResponse
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

/**
 * Ktor impl of [VoiceTranscriber]. Posts the request once to `/voice`
 * (single round trip) and maps the HTTP status to a [VoiceResult].
 */
class HttpVoiceClient(
    private val baseUrl: String,
    engine: HttpClient,
    private val auth: TokenProvider = TokenProvider { null },
) : VoiceTranscriber {

    // 120 s per request and 10 s to connect; a timeout throws and ends up in the network failure
    // branch.
    private val http = engine.config {
        install(HttpTimeout) {
            requestTimeoutMillis = 120_000
            connectTimeoutMillis = 10_000
        }
        // Error statuses return normally instead of throwing, so toResult sees every status code.
        expectSuccess = false
    }

    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    override suspend fun transcribe(request: VoiceRequest): VoiceResult {
        val body = json.encodeToString(VoiceRequest.serializer(), request)
        return try {
            val response = http.post("${baseUrl.trimEnd('/')}/voice") {
                contentType(ContentType.Application.Json)
                // The token is read on every request; a null token sends no Authorization header.
                auth.token()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                setBody(body)
            }
            toResult(response, response.bodyAsText())
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates rather than becoming a result.
            throw e
        } catch (e: Exception) {
            // Uses the message, or the class name when there is none, collapses whitespace runs to
            // single spaces and caps it at 160 characters.
            val detail = (e.message ?: e::class.simpleName ?: "")
                .replace(Regex("\\s+"), " ").take(160)
            VoiceResult.Failed("network: $detail", retryable = true)
        }
    }

    private fun toResult(response: HttpResponse, text: String): VoiceResult =
        when (val code = response.status.value) {
            200 -> {
                // A 200 body that doesn't parse is treated as a retryable bad_response.
                runCatching {
                    VoiceResult.Ok(
                        json.decodeFromString(VoiceResponse.serializer(), text),
                        model = response.headers["x-model"],
                    )
                }.getOrElse { VoiceResult.Failed("bad_response", retryable = true) }
            }
            429 -> {
                // resetsAt is null when the body doesn't decode as QuotaError.
                val resets = runCatching {
                    json.decodeFromString(QuotaError.serializer(), text).resetsAt
                }.getOrNull()
                VoiceResult.QuotaExceeded(resets)
            }
            // These statuses are matched before the range below. For example, 404 gives
            // bad_request_404 and 503 gives a retryable server_503.
            401, 403 -> VoiceResult.Failed("unauthorized", retryable = false)
            413 -> VoiceResult.Failed("too_large", retryable = false)
            in 400..499 -> VoiceResult.Failed("bad_request_$code", retryable = false)
            else -> VoiceResult.Failed("server_$code", retryable = true)
        }
}
