// Stands in for the app's server: accounts (core/account/AccountClient), the sync relay and its media
// links (core/sync/SyncClient) and the model endpoints /extract, /understand, /voice (core/net). One
// JDK HTTP server on 127.0.0.1, state in memory. Model answers are computed in Model.kt.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.*
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import kotlinx.serialization.json.*

class StubServer(port: Int = 0, private val seedCode: String, private val dailyLimit: Int = 200) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    private class User(val id: String, val name: String, var displayName: String, val inviter: User?,
                       var code: String, var phrase: String? = null) {
        val docs = LinkedHashMap<String, Doc>()
        val media = HashMap<String, ByteArray>()
        var rev = 0L
    }
    private class Doc(val key: String, val rev: Long, val deleted: Boolean, val body: JsonElement?)
    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json") {
        constructor(code: Int, o: JsonObject) : this(code, o.toString().toByteArray())
    }

    private val rnd = SecureRandom()
    private val users = mutableListOf(User("u1", "owner", "owner", null, seedCode.trim().uppercase()))
    private val tokens = HashMap<String, User>()
    private val tickets = HashMap<String, Pair<User, String>>()
    private val calls = HashMap<String, Int>()
    private val zone = ZoneId.of("Asia/Shanghai")

    fun start() = http.run { createContext("/") { handle(it) }; executor = pool; start() }

    fun stop() = http.stop(0).also { pool.shutdown() }

    private fun handle(ex: HttpExchange): Unit = try {
        val r = try {
            synchronized(this) { route(ex) }
        } catch (e: Exception) {
            fail(400, "bad request: ${e.message}")
        }
        ex.responseHeaders.add("Content-Type", r.type)
        // Every reply from this stub carries this header, so a client or test can tell its answers
        // from a real model's.
        ex.responseHeaders.add("x-model", "stub")
        ex.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        ex.responseBody.write(r.body)
    } finally {
        ex.close()
    }

    private fun ok(o: JsonObject) = Reply(200, o)
    private fun fail(code: Int, msg: String) = Reply(code, j("error" to msg))
    private fun random(alphabet: String, n: Int) = String(CharArray(n) { alphabet[rnd.nextInt(alphabet.length)] })
    private fun newCode(): String = random(CODE_CHARS, 8).takeIf { c -> users.none { it.code == c } } ?: newCode()
    private fun newToken() = random("0123456789abcdef", 32)
    private fun userJson(u: User) = j("id" to u.id, "name" to u.name, "displayName" to u.displayName,
        "hasRecovery" to (u.phrase != null), "invitedBy" to (u.inviter?.displayName ?: ""))

    private fun route(ex: HttpExchange): Reply {
        val m = ex.requestMethod.uppercase()
        val path = ex.requestURI.path.trimEnd('/')
        val bytes = ex.requestBody.readBytes()
        val body by lazy { Json.parseToJsonElement(String(bytes).ifBlank { "{}" }).jsonObject }
        if (path.startsWith("/blob/")) return blob(m, path.removePrefix("/blob/"), bytes)
        if (m == "POST" && path == "/login") return login(body.s("code")?.trim() ?: "")
        // Tokens are kept until the process ends. None is ever removed here, although the error
        // text speaks of an expired login.
        val me = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.let { tokens[it] }
            ?: return fail(401, "没登录或登录已过期")
        val invite = Regex("/invites/([^/]+)/reset").matchEntire(path)
        return when {
            m == "GET" && path == "/me" -> ok(j("user" to userJson(me)))
            m == "POST" && path == "/me/recovery" -> {
                me.phrase = random(PHRASE_CHARS, 4).takeIf { p -> users.none { it.phrase == p } } ?: random(PHRASE_CHARS, 6)
                val token = newToken().also { tokens[it] = me }
                ok(j("token" to token, "phrase" to me.phrase, "user" to userJson(me)))
            }
            m == "POST" && path == "/me/name" -> {
                val name = body.s("name")?.trim().orEmpty().ifEmpty { return fail(400, "名字不能为空") }
                me.displayName = name
                ok(j("user" to userJson(me)))
            }
            m == "POST" && path == "/invites" -> {
                val name = body.s("name")?.trim().orEmpty().ifEmpty { return fail(400, "名字不能为空") }
                val u = User("u${users.size + 1}", name, name, me, newCode()).also { users += it }
                ok(j("user" to userJson(u), "code" to u.code))
            }
            m == "GET" && path == "/invites" -> ok(j("invites" to users.filter { it.inviter === me }.map {
                // In this stub "revoked" is always false, and no request here can revoke an
                // invite.
                j("id" to it.id, "name" to it.displayName, "hasRecovery" to (it.phrase != null), "revoked" to false)
            }))
            m == "POST" && invite != null -> {
                val u = users.firstOrNull { it.id == invite.groupValues[1] && it.inviter === me }
                    ?: return fail(404, "没有这个人")
                u.code = newCode()
                ok(j("user" to userJson(u), "code" to u.code))
            }
            m == "GET" && path == "/sync" -> pull(me, ex.requestURI.query.orEmpty())
            m == "POST" && path == "/sync" -> push(me, body)
            m == "POST" && (path == "/media" || path == "/media/get") -> {
                val id = body.s("id") ?: return fail(400, "id missing")
                if (path == "/media/get" && id !in me.media) return fail(404, "no such media")
                val ticket = random("0123456789abcdef", 24).also { tickets[it] = me to id }
                // The link is said to expire in 900 seconds, but this stub never removes a ticket.
                // The same link keeps working for PUT and GET until the server stops, and /media
                // hands out a link even for an id that has no bytes yet.
                ok(j("id" to id, "url" to "$url/blob/$ticket", "expires_in" to 900))
            }
            m == "POST" && path in listOf("/extract", "/understand", "/voice") -> {
                val day = LocalDate.now(zone)
                val key = me.id + "|" + day
                val n = calls.merge(key, 1, Int::plus)!!
                if (n > dailyLimit) return Reply(429, j("error" to "daily_limit",
                    "resets_at" to day.plusDays(1).atStartOfDay(zone).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)))
                ok(when (path) {
                    "/extract" -> Model.extract(body)
                    "/understand" -> Model.understand(body)
                    else -> Model.voice(body)
                })
            }
            else -> fail(404, "no such path: $m $path")
        }
    }

    /** A code it issued (or the seed code) signs in; a code with the recovery phrase in it does too. */
    private fun login(text: String): Reply {
        val phrase = text.filter { it.code in 0x4E00 until 0xA000 }
        val code = text.filter { it.code !in 0x4E00 until 0xA000 }.trim().uppercase()
        if (text.isEmpty()) return fail(400, "请输入邀请码")
        val u = users.firstOrNull { phrase.isNotEmpty() && it.phrase == phrase }
            ?: users.firstOrNull { code.isNotEmpty() && it.code == code }
            ?: return fail(401, "邀请码不对")
        val token = newToken().also { tokens[it] = u }
        return ok(j("token" to token, "user" to userJson(u)))
    }

    private fun docJson(d: Doc) = j("key" to d.key, "rev" to d.rev, "deleted" to d.deleted, "body" to d.body)

    private fun pull(me: User, query: String): Reply {
        val since = Regex("(?:^|&)since=(-?\\d+)").find(query)?.groupValues?.get(1)?.toLong() ?: 0L
        val newer = me.docs.values.filter { it.rev > since }.sortedBy { it.rev }
        val page = newer.take(PAGE)
        return ok(j("rev" to me.rev, "docs" to page.map(::docJson),
            "next" to if (newer.size > PAGE) page.last().rev else null))
    }

    /** A change based on the document's current rev is applied; the others get the server's copy back. */
    private fun push(me: User, body: JsonObject): Reply {
        val applied = mutableListOf<JsonObject>()
        val conflicts = mutableListOf<JsonObject>()
        for (c in body.a("changes")) {
            val key = c.s("key") ?: continue
            val base = (c["base"] as? JsonPrimitive)?.longOrNull ?: 0L
            val cur = me.docs[key]
            if (cur != null && cur.rev != base) {
                conflicts += docJson(cur)
                continue
            }
            val deleted = (c["deleted"] as? JsonPrimitive)?.content == "true"
            me.docs[key] = Doc(key, ++me.rev, deleted, if (deleted) null else c["body"])
            applied += j("key" to key, "rev" to me.rev)
        }
        return ok(j("rev" to me.rev, "applied" to applied, "conflicts" to conflicts))
    }

    /** The bytes behind a media link: PUT stores them, GET hands them back. */
    private fun blob(m: String, ticket: String, bytes: ByteArray): Reply {
        val (owner, id) = tickets[ticket] ?: return fail(404, "unknown link")
        return when (m) {
            "PUT" -> Reply(200, ByteArray(0)).also { owner.media[id] = bytes }
            "GET" -> owner.media[id]?.let { Reply(200, it, "application/octet-stream") } ?: fail(404, "no such media")
            else -> fail(405, "PUT or GET")
        }
    }

    private companion object {
        const val CODE_CHARS = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"
        const val PHRASE_CHARS = "山水风云花月星河松竹石桥灯雨雪春秋茶书琴鹿鹤梅兰"
        const val PAGE = 500
    }
}

/** Runs the server alone: args or -Dpelnotix.port / pelnotix.seed / pelnotix.limit. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: System.getProperty("pelnotix.port", "8787").toInt()
    val seed = args.getOrNull(1) ?: System.getProperty("pelnotix.seed", "START234")
    val limit = args.getOrNull(2)?.toInt() ?: System.getProperty("pelnotix.limit", "200").toInt()
    val server = StubServer(port, seed, limit)
    server.start()
    println("stub server: ${server.url} (seed code $seed, daily limit $limit)")
    Thread.currentThread().join()
}
