// STAND-IN: a plain replacement for the portal's backend, which can't be had here. It serves the
// app's MobileApi on 127.0.0.1 from stubs/seed.json and in-memory state; it is no part of the app.
package sa.braritra.portal.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Converts maps, lists and plain values to JSON; nulls are left out of objects. */
fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.filter { it.value != null }.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(value.map { json(it) })
    else -> error("no JSON for $value")
}

fun JsonElement?.str(key: String): String? = (this as? JsonObject)?.get(key)?.jsonPrimitive?.contentOrNull
fun JsonElement?.int(key: String): Int? = (this as? JsonObject)?.get(key)?.jsonPrimitive?.intOrNull
fun JsonElement?.bool(key: String): Boolean? = (this as? JsonObject)?.get(key)?.jsonPrimitive?.booleanOrNull
fun JsonElement?.list(key: String): List<JsonElement> = (this as? JsonObject)?.get(key)?.jsonArray.orEmpty()

class Reply(val status: Int, val body: ByteArray, val contentType: String = "application/json; charset=utf-8")

fun ok(value: Any?) = Reply(200, json(value).toString().toByteArray())
fun fail(status: Int, code: String, extra: Map<String, Any?> = emptyMap()) =
    Reply(status, json(mapOf("error" to code) + extra).toString().toByteArray())

class Request(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray,
    val params: Map<String, String>,
) {
    val json: JsonElement by lazy { if (body.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(String(body)) }
    /** The signed-in user of an authorised route. */
    lateinit var user: StandInPortal.User
    lateinit var device: StandInPortal.Device
}

/** One call that reached the server, as the tests check it. */
data class Recorded(val method: String, val path: String, val body: String)

class StandInPortal private constructor(val port: Int, private val seedFile: File) {

    class User(
        val id: String, val email: String, var password: String, val name: String, val role: String,
        val branchId: String?, val newDevice: String, val permissions: JsonObject, var archived: Boolean = false,
        var locale: String? = null,
    )
    class Device(val id: String, val userId: String, val uuid: String, val model: String, var status: String, var refreshToken: String? = null)
    private class Session(val token: String, val deviceId: String, var expiresAt: Long)
    private class Route(val method: String, val parts: List<String>, val authed: Boolean, val handler: (Request) -> Reply)

    val baseUrl = "http://127.0.0.1:$port/op/api/mobile/v1/"
    val calls = CopyOnWriteArrayList<Recorded>()
    lateinit var seed: JsonObject
        private set
    val users = mutableListOf<User>()
    val devices = mutableListOf<Device>()
    private val sessions = mutableListOf<Session>()
    private val failedLogins = mutableMapOf<String, Int>()
    private val routes = mutableListOf<Route>()
    /** Per-feature state that the routes keep; cleared by [reset]. */
    val state = mutableMapOf<String, Any>()
    var release: JsonObject = JsonObject(emptyMap())
    private var accessSeconds = 900L

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-portal").apply { isDaemon = true } }
        createContext("/") { handle(it) }
        start()
    }

    init {
        authRoutes()
        staffRoutes()
        attendanceRoutes()
        violationRoutes()
        hrRoutes()
        checklistRoutes()
        incidentInspectionRoutes()
        moneyRoutes()
        halaRoutes()
        cashRoutes()
        leaderboardRoutes()
        referenceRoutes()
        workRoutes()
        reset()
    }

    /** Back to the seed: the recorded calls, devices, sessions and every feature's state start over. */
    @Synchronized
    fun reset() {
        seed = Json.parseToJsonElement(seedFile.readText()).jsonObject
        release = seed["release"]!!.jsonObject
        accessSeconds = seed.int("accessTokenSeconds")?.toLong() ?: 900L
        users.clear()
        seed.list("users").forEach { u ->
            users += User(
                u.str("id")!!, u.str("email")!!, u.str("password")!!, u.str("name")!!, u.str("role")!!,
                u.str("branchId"), u.str("newDevice") ?: "PENDING", (u as JsonObject)["permissions"]?.jsonObject ?: JsonObject(emptyMap()),
            )
        }
        devices.clear(); sessions.clear(); failedLogins.clear(); state.clear(); calls.clear()
    }

    fun route(method: String, path: String, authed: Boolean = true, handler: (Request) -> Reply) {
        routes += Route(method, path.split('/'), authed, handler)
    }

    fun user(email: String) = users.first { it.email == email }

    /** A manager's decision on every device of [email]: APPROVED or REVOKED. */
    @Synchronized
    fun setDeviceStatus(email: String, status: String) {
        val u = user(email)
        devices.filter { it.userId == u.id }.forEach { it.status = status }
    }

    /** Every access token given out so far is past its time, as after a long pause. */
    @Synchronized
    fun expireAccessTokens() = sessions.forEach { it.expiresAt = 0 }

    private val gate = Object()
    @Volatile private var held = false
    @Volatile private var lastReplyAt = 0L

    /** While [on], replies wait before they are sent; the phone holds them while it reads its screen. */
    fun holdReplies(on: Boolean) = synchronized(gate) {
        held = on
        if (!on) gate.notifyAll()
    }

    /** No reply is on its way, and the last one left at least [ms] ago. */
    fun settled(ms: Long): Boolean = inFlight.get() == 0 && java.time.Instant.now().toEpochMilli() - lastReplyAt >= ms

    private val inFlight = java.util.concurrent.atomic.AtomicInteger()

    fun callsTo(method: String, path: String) = calls.filter { it.method == method && it.path == path }

    fun stop() = server.stop(0)

    // ─── auth ────────────────────────────────────────────────────────────────

    private fun authRoutes() {
        route("GET", "version", authed = false) {
            val url = release.str("downloadUrl").orEmpty()
            ok(JsonObject(release + ("downloadUrl" to JsonPrimitive(if (url.startsWith("/")) "http://127.0.0.1:$port$url" else url))))
        }
        route("POST", "auth/login", authed = false) { login(it) }
        route("POST", "auth/device-status", authed = false) { req ->
            val d = devices.firstOrNull { it.id == req.json.str("deviceId") } ?: return@route fail(404, "device_not_found")
            ok(mapOf("id" to d.id, "status" to d.status))
        }
        route("POST", "auth/refresh", authed = false) { req ->
            val d = devices.firstOrNull { it.id == req.json.str("deviceId") }
            val u = d?.let { dev -> users.first { it.id == dev.userId } }
            when {
                d == null || d.refreshToken == null || d.refreshToken != req.json.str("refreshToken") || d.status != "APPROVED" ->
                    fail(401, "session_expired")
                u!!.archived -> fail(401, "employee_archived")
                else -> ok(issueTokens(d))
            }
        }
        route("GET", "auth/me") { req -> ok(mapOf("user" to userJson(req.user))) }
        route("POST", "auth/locale") { req ->
            req.user.locale = req.json.str("locale")
            ok(mapOf("ok" to true))
        }
        route("POST", "devices/fcm-token") { ok(mapOf("ok" to true)) }
    }

    private fun login(req: Request): Reply {
        val email = req.json.str("email").orEmpty().lowercase()
        val u = users.firstOrNull { it.email == email }
        if ((failedLogins[email] ?: 0) >= 5) return fail(429, "rate_limited")
        if (u == null || u.password != req.json.str("password")) {
            failedLogins[email] = (failedLogins[email] ?: 0) + 1
            return fail(401, "invalid_credentials")
        }
        if (u.archived) return fail(403, "employee_archived")
        failedLogins.remove(email)
        val uuid = req.json.str("deviceUuid").orEmpty()
        val isNew = devices.none { it.userId == u.id && it.uuid == uuid }
        val d = devices.firstOrNull { it.userId == u.id && it.uuid == uuid }
            ?: Device("dev-" + (devices.size + 1), u.id, uuid, req.json.str("deviceModel").orEmpty(), u.newDevice).also { devices += it }
        val other = devices.firstOrNull { it.userId == u.id && it !== d && it.status == "APPROVED" }
        val device = mapOf("id" to d.id, "status" to d.status, "isNew" to isNew, "lockedTo" to other?.model?.takeIf { d.status == "PENDING" })
        val tokens = if (d.status == "APPROVED") issueTokens(d) else emptyMap()
        return ok(mapOf("device" to device, "user" to userJson(u)) + tokens)
    }

    private fun issueTokens(d: Device): Map<String, Any> {
        sessions.removeAll { it.deviceId == d.id }
        val access = Session("A-" + UUID.randomUUID(), d.id, System.currentTimeMillis() + accessSeconds * 1000)
        sessions += access
        d.refreshToken = "R-" + UUID.randomUUID()
        return mapOf(
            "access" to mapOf("token" to access.token, "expiresIn" to accessSeconds),
            "refresh" to mapOf("token" to d.refreshToken),
        )
    }

    fun userJson(u: User): Map<String, Any?> =
        mapOf("id" to u.id, "name" to u.name, "email" to u.email, "role" to u.role, "branchId" to u.branchId) + u.permissions

    // ─── HTTP ────────────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        val reply = try {
            answer(ex)
        } catch (t: Throwable) {
            fail(500, "stand_in_error", mapOf("message" to t.toString()))
        }
        synchronized(gate) {
            while (held) gate.wait(50)
            inFlight.incrementAndGet()
        }
        try {
            ex.responseHeaders.add("Content-Type", reply.contentType)
            ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
            ex.close()
        } finally {
            lastReplyAt = java.time.Instant.now().toEpochMilli()
            inFlight.decrementAndGet()
        }
    }

    @Synchronized
    private fun answer(ex: HttpExchange): Reply {
        val uri: URI = ex.requestURI
        val body = ex.requestBody.readBytes()
        if (uri.path.startsWith("/op/media/photo-")) {
            val photo = state["photo:" + uri.path.removePrefix("/op/media/photo-").removeSuffix(".jpg")] as? ByteArray ?: return fail(404, "not_found")
            return Reply(200, photo, "image/jpeg")
        }
        if (uri.path.startsWith("/op/media/checklist-")) {
            val (inst, item) = uri.path.removePrefix("/op/media/checklist-").removeSuffix(".jpg").split('-', limit = 2)
            val photo = checklists().firstOrNull { it.id == inst }?.photos?.get(item) ?: return fail(404, "not_found")
            return Reply(200, photo, "image/jpeg")
        }
        if (uri.path.startsWith("/op/media/inspection-")) {
            val (id, n) = uri.path.removePrefix("/op/media/inspection-").removeSuffix(".jpg").split('-')
            val photo = inspections().firstOrNull { it.id == id }?.photos?.getOrNull(n.toInt()) ?: return fail(404, "not_found")
            return Reply(200, photo, "image/jpeg")
        }
        if (uri.path.startsWith("/op/media/hala-")) {
            val photo = halaReceipts().firstOrNull { it.id == uri.path.removePrefix("/op/media/hala-").removeSuffix(".jpg") }?.photo ?: return fail(404, "not_found")
            return Reply(200, photo, "image/jpeg")
        }
        if (uri.path == "/op/app.apk") return Reply(200, "stand-in apk ${release.str("latestVersionName")}".toByteArray(), "application/vnd.android.package-archive")
        val prefix = "/op/api/mobile/v1/"
        if (!uri.path.startsWith(prefix)) return fail(404, "not_found")
        val path = uri.path.removePrefix(prefix)
        val isText = ex.requestHeaders.getFirst("Content-Type").orEmpty().let { it.startsWith("application/json") || it.isEmpty() }
        calls += Recorded(ex.requestMethod, path, if (isText) String(body) else "<${body.size} bytes>")
        val parts = path.split('/')
        for (r in routes) {
            if (r.method != ex.requestMethod || r.parts.size != parts.size) continue
            val params = mutableMapOf<String, String>()
            val matches = r.parts.indices.all { i ->
                val p = r.parts[i]
                if (p.startsWith("{")) { params[p.trim('{', '}')] = URLDecoder.decode(parts[i], "UTF-8"); true } else p == parts[i]
            }
            if (!matches) continue
            val query = uri.rawQuery.orEmpty().split('&').filter { it.contains('=') }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val req = Request(ex.requestMethod, path, query, headers, body, params)
            if (r.authed) {
                val token = headers["authorization"]?.removePrefix("Bearer ")
                val s = sessions.firstOrNull { it.token == token && it.expiresAt > System.currentTimeMillis() }
                    ?: return fail(401, "unauthorized")
                req.device = devices.first { it.id == s.deviceId }
                req.user = users.first { it.id == req.device.userId }
                if (req.device.status != "APPROVED") return fail(403, "device_not_approved")
            }
            return r.handler(req)
        }
        return fail(404, "not_found")
    }

    companion object {
        private var shared: StandInPortal? = null

        /**
         * The one server of this JVM, on the port of the app's API root (the system property
         * jar.api.base, which the build points at a free port of this machine).
         */
        @Synchronized
        fun shared(): StandInPortal = shared ?: run {
            val base = System.getProperty("jar.api.base") ?: error("jar.api.base is not set")
            StandInPortal(URI(base).port, File(System.getProperty("portal.seed", "stubs/seed.json"))).also { shared = it }
        }
    }
}
