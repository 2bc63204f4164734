/*
 * Sends an extraction request as JSON to the extract endpoint under baseUrl and turns each HTTP
 * outcome into an ExtractResult variant. The client is built once from the given one with its own
 * timeouts. Every call encodes the request, adds a bearer token when the provider has one, reads
 * the x-model header and body, and then branches on status. Network exceptions become retryable
 * failures, and cancellation is rethrown.
 */
package app.pelnotix.core.net

import app.pelnotix.core.account.TokenProvider
import app.pelnotix.core.model.ExtractRequest
import app.pelnotix.core.model.ExtractResponse
import app.pelnotix.core.model.QuotaError
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 把请求 POST 到 baseUrl 下的 /extract 端点，并把 HTTP 结果映射成 ExtractResult。
 */
class HttpExtractor(
    private val baseUrl: String,
    engine: HttpClient,
    /** 鉴权 Token 来源。默认返回 null → 不带 Authorization。 */
    private val auth: TokenProvider = TokenProvider { null },
) : Extractor {

    // config derives a separate client from the passed one, so these timeouts apply only here: 60
    // s for the whole request and 10 s to connect.
    private val http = engine.config {
        install(HttpTimeout) {
            requestTimeoutMillis = 60_000L
            connectTimeoutMillis = 10_000L
        }
        // 别让 ktor 默认把非 2xx 当异常抛——我们要自己区分 401/429/5xx 分别给 UI
        expectSuccess = false
    }

    // Unknown response fields are ignored rather than failing decoding, null properties are left
    // out of the request, and default values are still sent.
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    override suspend fun extract(request: ExtractRequest): ExtractResult {
        val body = json.encodeToString(request)
        return try {
            val res = http.post {
                // Trimming trailing slashes means a base ending in "/" still yields exactly one
                // slash before extract.
                url("${baseUrl.trimEnd('/')}/extract")
                contentType(ContentType.Application.Json)
                // 有 Token 就带 Bearer；没有就不带
                auth.token()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                setBody(body)
            }
            // 响应头 x-model 标明实际所用模型，随成功结果返回
            val modelUsed = res.headers["x-model"]
            val text = res.bodyAsText()
            when (res.status.value) {
                // A 200 whose body does not decode as ExtractResponse is reported as retryable
                // bad_response.
                200 -> runCatching {
                    ExtractResult.Ok(json.decodeFromString<ExtractResponse>(text), modelUsed)
                }.getOrElse { ExtractResult.Failed("bad_response", retryable = true) }
                // resetsAt stays null when the 429 body is not a readable QuotaError.
                429 -> ExtractResult.QuotaExceeded(
                    resetsAt = runCatching { json.decodeFromString<QuotaError>(text).resetsAt }.getOrNull(),
                )
                // This branch must stay above the 400..499 range because when takes the first
                // match. Other codes continue below: 404 gives bad_request_404, and 302 falls to
                // else as a retryable server_302.
                401, 403 -> ExtractResult.Failed("unauthorized", retryable = false)
                in 400..499 -> ExtractResult.Failed("bad_request_${res.status.value}", retryable = false)
                else -> ExtractResult.Failed("server_${res.status.value}", retryable = true)
            }
        } catch (e: CancellationException) {
            throw e // 协作取消必须向上传播，绝不吞成 Failed（吞掉会破坏结构化并发）
        } catch (e: Exception) {
            // 异常消息折叠成单行并截断，附上端点地址
            val ep = baseUrl.ifBlank { "(空地址)" }
            // A null message falls back to the class name. Whitespace runs collapse, so "timed
            // out\n  after 10s" becomes "timed out after 10s".
            val msg = (e.message ?: e::class.simpleName ?: "")
                .replace(Regex("""\s+"""), " ").take(160)
            ExtractResult.Failed("network: $msg @ $ep", retryable = true)
        }
    }
}
