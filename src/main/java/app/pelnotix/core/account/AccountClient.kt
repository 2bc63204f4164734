/*
 * Wraps the account HTTP API and the invite-code text helpers. Every endpoint method goes through
 * call, which builds the URL from baseUrl and adds a Bearer header when a token is given. call
 * also turns request failures and any non-200 status into AccountException. The endpoint methods
 * then pick fields out of the returned JSON object with str, bool and member. codeFromText and
 * inviteMessage share the code pattern and the link form, so a message built by inviteMessage can
 * be parsed back by codeFromText.
 */
package app.pelnotix.core.account

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.concurrent.CancellationException

/**
 * inviteMessage appends /?c= and the code to this address, which is the form that the second
 * pattern in codeFromText reads.
 */
const val LANDING_URL = "https://landing.example"

/**
 * Eight characters drawn from the digits 2 to 9 and the uppercase letters except I, L and O. The
 * pattern has no end anchor, so a longer run yields its first eight characters.
 */
private const val CODE = "[2-9A-HJKMNP-Z]{8}"

/**
 * 从邀请文本里抠出邀请码。认两种形状：「邀请码：XXXXXXXX」，或链接的 ?c=XXXXXXXX。
 */
fun codeFromText(text: CharSequence?): String? {
    text ?: return null
    // The labelled form is tried first, accepting either colon width and optional spaces; only if
    // it fails is the ?c= or &c= query form tried. For example "邀请码： AB23CD45" yields "AB23CD45".
    return ("邀请码[:：]\\s*($CODE)".toRegex().find(text) ?: "[?&]c=($CODE)".toRegex().find(text))
        ?.groupValues?.get(1)
}

/**
 * 给朋友发的邀请短信：一句人话、带链接带码。
 */
fun inviteMessage(code: String, inviter: String) =
    "$inviter 邀请你一起用 PelnoTix：零碎的事交给秘书，它排进日程、写成日记。\n" +
    "① 打开链接安装：\n$LANDING_URL/?c=$code\n" +
    "② 打开 App，输入邀请码：\n$code\n" +
    "（这个邀请码在 TinyPlayer 里也能用。仅限家人朋友私下使用，请勿转发）"

/**
 * 🔒 账号客户端。
 *
 *  登录、取当前用户、建档、改显示名，以及邀请相关接口。
 *  网络失败 → [AccountException](带中文原因),
 *  调用层据此决定回退本地。
 *
 *  服务器地址由 [baseUrl] 注入。
 */
class AccountClient(private val baseUrl: String, engine: HttpClient) {

    /** 复用宿主给的引擎，别自建裸 engine。 */
    private val http = engine.config {
        // A 30 s overall request limit and a 10 s connect limit apply to every call made through
        // this client.
        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 10_000
        }
        // Non-2xx responses do not throw inside Ktor; call inspects the status itself so it can
        // read the server's error text.
        expectSuccess = false
    }

    private val json = Json { ignoreUnknownKeys = true }

    private suspend fun call(
        method: HttpMethod, path: String, token: String?, body: JsonObject? = null,
    ): JsonObject {
        val root = baseUrl.trimEnd('/')
        if (root.isEmpty()) throw AccountException("账号服务还没配置")
        val resp = try {
            http.request {
                url("$root$path")
                this.method = method
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                if (body != null) {
                    contentType(ContentType.Application.Json)
                    setBody(body.toString())
                }
            }
        } catch (e: CancellationException) {
            throw e                                      // 协程取消必须放行，别吞成"没连上网"
        } catch (e: Exception) {
            // Any other failure of the request itself is reported as offline regardless of cause,
            // and the original exception is not attached.
            throw AccountException("没连上网", offline = true)
        }
        val text = resp.bodyAsText()
        // A body that is empty, not JSON, or not an object becomes an empty object, so an error
        // response still yields a message built from the status code.
        val data = runCatching { json.parseToJsonElement(text).jsonObject }.getOrDefault(JsonObject(emptyMap()))
        // Only exactly 200 counts as success; a 201 or 204 is treated as an error and uses the
        // error field or the status text.
        if (resp.status.value != 200) {
            val msg = data["error"]?.jsonPrimitive?.content ?: "服务器错误 (${resp.status.value})"
            // 401 → 令牌失效，让上层复位登录（/login 自身的 401 除外）
            throw AccountException(msg, unauthorized = resp.status.value == 401 && path != "/login")
        }
        return data
    }

    /** 暗语登录；返回 (令牌, 用户)。 */
    suspend fun login(code: String): Pair<String, Member> {
        // The code is trimmed before sending, and this is the one endpoint called with a null
        // token, so no Authorization header is sent.
        val data = call(HttpMethod.Post, "/login", null, buildJsonObject { put("code", code.trim()) })
        return str(data, "token") to member(data.getValue("user").jsonObject)
    }

    /** 凭令牌取当前用户。 */
    suspend fun me(token: String): Member {
        val data = call(HttpMethod.Get, "/me", token)
        return member(data.getValue("user").jsonObject)
    }

    /** 建档 —— POST /me/recovery；返回 (新令牌, 暗语, 用户)。 */
    suspend fun setupRecovery(token: String): Triple<String, String, Member> {
        // The request has no body; the returned token supersedes the one passed in, and Account
        // stores it in place of the old token.
        val data = call(HttpMethod.Post, "/me/recovery", token)
        return Triple(str(data, "token"), str(data, "phrase"), member(data.getValue("user").jsonObject))
    }

    /** 改显示名 —— POST /me/name。 */
    suspend fun rename(token: String, name: String): Member {
        // The name is trimmed before sending; the response's user object is parsed into the
        // returned member.
        val data = call(HttpMethod.Post, "/me/name", token, buildJsonObject { put("name", name.trim()) })
        return member(data.getValue("user").jsonObject)
    }

    // ── 🎟 邀请 ──

    /** 邀请一个成员 → (显示名, 邀请码)。 */
    suspend fun invite(token: String, name: String): NewInvite {
        val data = call(HttpMethod.Post, "/invites", token, buildJsonObject { put("name", name.trim()) })
        // The display name comes from the nested user object, while the code is a top-level field
        // of the response.
        return NewInvite(str(data.getValue("user").jsonObject, "name"), str(data, "code"))
    }

    /** 我邀出去的名单 —— GET /invites。 */
    suspend fun invites(token: String): List<Invitee> =
        call(HttpMethod.Get, "/invites", token).getValue("invites").jsonArray.map { el ->
            el.jsonObject.let { o -> Invitee(str(o, "id"), str(o, "name"), bool(o, "hasRecovery"), bool(o, "revoked")) }
        }

    /** 给这人重发邀请 —— POST /invites/:id/reset；返回显示名 + 新的邀请码。 */
    suspend fun resetInvite(token: String, id: String): NewInvite {
        val data = call(HttpMethod.Post, "/invites/$id/reset", token)
        return NewInvite(str(data.getValue("user").jsonObject, "name"), str(data, "code"))
    }

    /**
     * displayName is always the raw "name", while name prefers "displayName" and falls back to "name".
     */
    private fun member(o: JsonObject) = Member(
        id = str(o, "id"), displayName = str(o, "name"), name = o["displayName"]?.jsonPrimitive?.content ?: str(o, "name"),
        hasRecovery = o["hasRecovery"]?.jsonPrimitive?.booleanOrNull ?: true,  // 缺省按"已有"处理
        invitedBy = o["invitedBy"]?.jsonPrimitive?.content ?: "",  // 缺字段 → 空
    )
    /**
     * getValue throws NoSuchElementException when the key is absent, so a success response missing
     * an expected field surfaces as that exception rather than AccountException.
     */
    private fun str(o: JsonObject, k: String) = o.getValue(k).jsonPrimitive.content
    /**
     * Missing keys, JSON null and non-boolean values all read as false.
     */
    private fun bool(o: JsonObject, k: String) = o[k]?.jsonPrimitive?.booleanOrNull == true
}
