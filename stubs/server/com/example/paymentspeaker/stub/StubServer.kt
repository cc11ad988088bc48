// A STAND-IN for the payment-speaker server, not the real one: a small in-memory replacement
// written from the contract (server-api.md) so tests and local runs have a server to talk to.
// JDK HttpsServer + org.json, a self-signed certificate made at start with keytool. As a licence
// server it never grants access: no route or setting makes a verdict trial, active or expiring.
package com.example.paymentspeaker.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.Certificate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Start with [start], end with [stop]; [url] is where it listens (loopback only). */
class StubServer(
    private val requestedPort: Int = 0,
    private val adminKey: String,
    private val signupKey: String? = null,
) {
    private class Fail(val code: Int, message: String) : Exception(message)

    private class Group(val id: String, val name: String, val ownerPhone: String) {
        val devices = mutableListOf<Device>()
        val events = mutableListOf<JSONObject>() // {seq, amount, sender, ts, serverTs, out}
        val eventIds = HashMap<String, Long>()
        var test: JSONObject? = null
        var ownerSeen: Long? = null
    }

    private class Device(val id: String, val group: Group, var name: String, val phoneId: String) {
        var shareSent = false
        var lastSeen: Long? = null
        val streams = mutableListOf<LinkedBlockingQueue<String>>()
        fun json() = JSONObject().put("id", id).put("name", name).put("online", streams.isNotEmpty())
    }

    private class User {
        var blocked = false
        var email: String? = null // never set: Google sign-in is refused, so nothing gets linked
        var payment: JSONObject? = null
    }

    private class Code(val group: Group, val expiresAt: Long)

    private class Ann(val id: Int, val at: Long) {
        var title = ""
        var message = ""
        var link: String? = null
        var until: Long? = null
        var image: String? = null
        var kind = "news"
        var version: String? = null
        var ended = false
        fun json() = JSONObject().put("id", id).put("title", title).put("message", message)
            .put("link", link ?: JSONObject.NULL).put("at", at).put("until", until ?: JSONObject.NULL)
            .put("image", image ?: JSONObject.NULL).put("kind", kind).put("version", version ?: JSONObject.NULL)
    }

    private val rnd = SecureRandom()
    private val tokens = HashMap<String, Any>() // token -> Group (owner) or Device
    private val groups = LinkedHashMap<String, Group>()
    private val codes = HashMap<String, Code>()
    private val users = LinkedHashMap<String, User>()
    private val anns = mutableListOf<Ann>()
    private val unmatched = mutableListOf<JSONObject>()
    private val qr = sortedMapOf<String, JSONObject>() // method -> {type, data}
    private var monthlyPrice = 0.0
    private var yearlyPrice = 0.0
    private var trialDays = 0
    private var existingUntil: Long? = null
    private var collectorGroupId: String? = null
    @Volatile private var running = false

    private lateinit var server: HttpsServer
    private lateinit var pool: ExecutorService
    private lateinit var cert: Certificate

    val port: Int get() = server.address.port
    val url: String get() = "https://${InetAddress.getLoopbackAddress().hostAddress}:$port"

    fun start(): StubServer {
        val keys = makeKeyStore()
        cert = keys.getCertificate("stub")
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, PASS.toCharArray())
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        pool = Executors.newCachedThreadPool() // streams hold a thread each
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = pool
        server.createContext("/") { handle(it) }
        running = true
        server.start()
        return this
    }

    /** Ends the open streams at once, then the listener and its threads. */
    fun stop() {
        synchronized(this) {
            running = false
            groups.values.forEach { g -> g.devices.forEach { d -> d.streams.forEach { it.offer(STOP) } } }
        }
        server.stop(0)
        pool.shutdownNow()
    }

    /** An SSL context that trusts this stand-in's certificate (and nothing else). */
    fun clientSslContext(): SSLContext {
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stub", cert) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
        return SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
    }

    /** Makes HttpsURLConnection (the app's client) trust this stand-in for the rest of the run. */
    fun trustIt() = HttpsURLConnection.setDefaultSSLSocketFactory(clientSslContext().socketFactory)

    private fun makeKeyStore(): KeyStore {
        val dir = Files.createTempDirectory("stub-tls")
        val file = dir.resolve("stub.p12")
        val keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString()
        val p = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
            "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", PASS, "-keypass", PASS,
        ).redirectErrorStream(true).start()
        val out = p.inputStream.readBytes().toString(Charsets.UTF_8)
        check(p.waitFor() == 0) { "keytool failed: $out" }
        val ks = KeyStore.getInstance("PKCS12")
        Files.newInputStream(file).use { ks.load(it, PASS.toCharArray()) }
        Files.delete(file)
        Files.delete(dir)
        return ks
    }

    // ---- HTTP plumbing ------------------------------------------------------------------------

    private fun handle(ex: HttpExchange) {
        try {
            if (ex.requestMethod == "GET" && ex.requestURI.path.trimEnd('/') == "/v1/stream") return stream(ex)
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            send(ex, 200, synchronized(this) { route(ex, body) })
        } catch (f: Fail) {
            send(ex, f.code, f.message ?: "Refused")
        } catch (e: JSONException) {
            send(ex, 400, "The request is not valid JSON: ${e.message}")
        } catch (e: Exception) {
            send(ex, 500, "The server failed: $e")
        }
    }

    private fun send(ex: HttpExchange, code: Int, error: String) = send(ex, code, JSONObject().put("error", error))

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) = runCatching {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun now() = System.currentTimeMillis()
    private fun hex(bytes: Int) = ByteArray(bytes).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }
    private fun newId() = hex(8)
    private fun token(who: Any): String = hex(24).also { tokens[it] = who }

    private fun bearer(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
    private fun owner(ex: HttpExchange) = tokens[bearer(ex)] as? Group ?: throw Fail(401, "Wrong or missing owner token")
    private fun device(ex: HttpExchange) =
        (tokens[bearer(ex)] as? Device)?.also { it.lastSeen = now() } ?: throw Fail(401, "Wrong or missing device token")
    private fun ownDevice(g: Group, id: String) = g.devices.find { it.id == id } ?: throw Fail(404, "No such device")

    private fun query(ex: HttpExchange, key: String) = ex.requestURI.rawQuery?.split('&')
        ?.map { it.split('=', limit = 2) }?.find { it[0] == key }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }

    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key).trim().ifEmpty { null }

    /** The body's phoneId, remembered as a user (the admin report lists every phone seen). */
    private fun phone(b: JSONObject) = b.str("phoneId")?.also { user(it) } ?: throw Fail(400, "phoneId is required")
    private fun user(phoneId: String) = users.getOrPut(phoneId) { User() }

    private fun visible(d: Device, e: JSONObject) = !e.optBoolean("out") || d.shareSent
    private fun frame(type: String, data: JSONObject) = "event: $type\ndata: $data\n\n"
    private fun owned(phoneId: String) = groups.values.filter { it.ownerPhone == phoneId }
    private fun shopJson(g: Group) = JSONObject().put("groupId", g.id).put("name", g.name).put("associates", g.devices.size)
    private fun ownerJson(g: Group) = JSONObject().put("name", g.name).put("ownerToken", token(g)).put("events",
        JSONArray(g.events.map { JSONObject().put("amount", it.get("amount")).put("sender", it.get("sender")).put("ts", it.get("ts")) }))

    // ---- The event stream (runs outside the lock while it is open) ---------------------------

    private fun stream(ex: HttpExchange) {
        val q = LinkedBlockingQueue<String>()
        val d = synchronized(this) {
            device(ex).also { d ->
                q.add(": ok\n\n")
                // Without Last-Event-ID only live frames follow (as /v1/events without since).
                ex.requestHeaders.getFirst("Last-Event-ID")?.trim()?.toLongOrNull()?.let { last ->
                    d.group.events.filter { it.getLong("seq") > last && visible(d, it) }.forEach { q.add(frame("payment", it)) }
                }
                d.streams.add(q)
            }
        }
        try {
            ex.responseHeaders.set("Content-Type", "text/event-stream")
            ex.responseHeaders.set("Cache-Control", "no-cache")
            ex.sendResponseHeaders(200, 0)
            val out = ex.responseBody
            while (running) {
                val f = q.poll(15, TimeUnit.SECONDS) ?: ": ping\n\n"
                if (f === STOP) break
                out.write(f.toByteArray(Charsets.UTF_8))
                out.flush()
            }
        } catch (_: IOException) { // the client went away
        } catch (_: InterruptedException) {
        } finally {
            synchronized(this) { d.streams.remove(q); d.lastSeen = now() }
            runCatching { ex.close() }
        }
    }

    private fun push(devices: List<Device>, frame: String) = devices.forEach { d -> d.streams.forEach { it.offer(frame) } }

    // ---- Routes (under the lock) ---------------------------------------------------------------

    private fun route(ex: HttpExchange, b: JSONObject): JSONObject {
        val req = "${ex.requestMethod} ${ex.requestURI.path.trimEnd('/')}"
        fun at(pattern: String): List<String>? {
            val p = pattern.split(' ', '/')
            val r = req.split(' ', '/')
            if (p.size != r.size) return null
            return p.indices.mapNotNull { i -> if (p[i] == "*") r[i] else if (p[i] == r[i]) null else return null }
        }
        if (req.substringAfter(' ').startsWith("/v1/admin/") && ex.requestHeaders.getFirst("X-Admin-Key") != adminKey)
            throw Fail(403, "Wrong admin key")

        at("GET /healthz")?.let { return JSONObject().put("service", "payment-speaker") }

        // Shops, pairing and devices
        at("POST /v1/groups")?.let {
            if (signupKey != null && ex.requestHeaders.getFirst("X-Signup-Key")?.trim() != signupKey)
                throw Fail(403, "Wrong signup key")
            val g = Group(newId(), b.str("name") ?: "My shop", phone(b))
            groups[g.id] = g
            return JSONObject().put("groupId", g.id).put("name", g.name).put("ownerToken", token(g))
        }
        at("POST /v1/pairing-codes")?.let {
            val g = owner(ex)
            var code: String
            do code = "%06d".format(rnd.nextInt(1_000_000)) while (code in codes)
            val c = Code(g, now() + 10 * 60_000L)
            codes[code] = c
            return JSONObject().put("code", code).put("expiresAt", c.expiresAt)
        }
        at("POST /v1/devices/pair")?.let {
            val phoneId = phone(b)
            val code = b.str("code")
            val c = codes[code] ?: throw Fail(404, "Unknown pairing code")
            if (c.expiresAt < now()) throw Fail(410, "This pairing code has expired")
            codes.remove(code) // a code pairs once
            val d = Device(newId(), c.group, b.str("deviceName") ?: "Speaker", phoneId)
            c.group.devices += d
            return JSONObject().put("groupName", c.group.name).put("deviceToken", token(d)).put("deviceId", d.id)
        }
        at("GET /v1/devices")?.let {
            return JSONObject().put("devices", JSONArray(owner(ex).devices.map {
                it.json().put("lastSeen", it.lastSeen ?: JSONObject.NULL).put("shareSent", it.shareSent)
            }))
        }
        at("POST /v1/devices/*/name")?.let { (id) ->
            val d = ownDevice(owner(ex), id)
            d.name = b.str("name") ?: throw Fail(400, "A name is required")
            return JSONObject().put("name", d.name)
        }
        at("POST /v1/devices/*/share-sent")?.let { (id) ->
            val d = ownDevice(owner(ex), id)
            d.shareSent = b.optBoolean("on")
            return JSONObject().put("shareSent", d.shareSent)
        }
        at("DELETE /v1/devices/*")?.let { (id) ->
            val d = when (val who = tokens[bearer(ex)]) {
                is Group -> ownDevice(who, id)
                is Device -> who.takeIf { it.id == id } ?: throw Fail(401, "This token may not remove that device")
                else -> throw Fail(401, "Wrong or missing token")
            }
            d.group.devices.remove(d)
            tokens.values.removeIf { it === d }
            d.streams.forEach { it.offer(STOP) }
            return JSONObject()
        }

        // Events
        at("POST /v1/owner/ping")?.let { owner(ex).ownerSeen = now(); return JSONObject() }
        at("POST /v1/events")?.let {
            val g = owner(ex)
            val eventId = b.str("eventId") ?: throw Fail(400, "eventId is required")
            g.eventIds[eventId]?.let { return JSONObject().put("seq", it) }
            val seq = g.events.size + 1L
            val e = JSONObject().put("seq", seq).put("amount", b.optString("amount")).put("sender", b.optString("sender"))
                .put("ts", b.optLong("ts", now())).put("serverTs", now()).put("out", b.optBoolean("out"))
            g.events += e
            g.eventIds[eventId] = seq
            push(g.devices.filter { visible(it, e) }, frame("payment", e))
            if (g.id == collectorGroupId && !e.getBoolean("out"))
                unmatched += JSONObject().put("amount", e.get("amount")).put("sender", e.get("sender")).put("ts", e.get("ts"))
            return JSONObject().put("seq", seq)
        }
        at("GET /v1/events")?.let {
            val d = device(ex)
            val since = query(ex, "since")?.toLongOrNull()
            val events = if (since == null) emptyList() else d.group.events.filter { it.getLong("seq") > since && visible(d, it) }
            val r = JSONObject().put("seq", d.group.events.size).put("serverTime", now()).put("events", JSONArray(events))
            d.group.test?.let { r.put("test", it) }
            return r
        }
        at("POST /v1/test-alert")?.let {
            val g = owner(ex)
            val t = JSONObject().put("id", newId()).put("amount", "100").put("serverTs", now())
            g.test = t
            val open = g.devices.filter { it.streams.isNotEmpty() }
            push(open, frame("test", t))
            return JSONObject().put("delivered", open.size).put("total", g.devices.size)
        }
        at("GET /v1/owner/status")?.let {
            val seen = device(ex).group.ownerSeen
            return JSONObject().put("online", seen != null && now() - seen < 60_000).put("lastSeen", seen ?: JSONObject.NULL)
        }

        // Recovering a phone
        at("POST /v1/owner/recover")?.let {
            val phoneId = phone(b)
            val groupId = b.str("groupId") ?: return JSONObject().put("shops", JSONArray(owned(phoneId).map(::shopJson)))
            val g = groups[groupId]?.takeIf { it.ownerPhone == phoneId } ?: throw Fail(404, "This phone owns no such shop")
            return ownerJson(g)
        }
        at("POST /v1/account/restore")?.let {
            val phoneId = phone(b)
            val mine = owned(phoneId)
            val r = JSONObject()
            if (mine.size == 1) r.put("owner", ownerJson(mine[0]))
            r.put("ownerChoices", JSONArray(if (mine.size > 1) mine.map(::shopJson) else emptyList()))
            val paired = groups.values.flatMap { it.devices }.filter { it.phoneId == phoneId }
            return r.put("associates", JSONArray(paired.map {
                JSONObject().put("groupName", it.group.name).put("deviceToken", token(it)).put("deviceId", it.id)
            }))
        }

        // Access: a verdict, never a grant
        at("POST /v1/access/check")?.let { return verdict(phone(b)) }
        at("POST /v1/access/pay")?.let {
            val phoneId = phone(b)
            val plan = b.str("plan")
            val amount = when (plan) {
                "monthly" -> monthlyPrice
                "yearly" -> yearlyPrice
                else -> throw Fail(400, "The plan must be monthly or yearly")
            }
            user(phoneId).payment = JSONObject().put("id", newId()).put("plan", plan).put("amount", amount)
                .put("expiresAt", now() + 30 * 60_000L)
            return verdict(phoneId)
        }
        at("POST /v1/access/cancel")?.let {
            val phoneId = phone(b)
            user(phoneId).payment = null
            return verdict(phoneId)
        }
        at("GET /v1/access/qr")?.let {
            val q = query(ex, "method")?.let { qr[it] } ?: throw Fail(404, "No QR for this method")
            return JSONObject(q.toString())
        }
        for (what in listOf("trial", "invite", "google")) at("POST /v1/access/$what")?.let {
            b.str("phoneId")?.let(::user)
            throw Fail(403, NO_GRANT)
        }

        // Announcements
        at("GET /v1/announcements")?.let {
            val live = anns.filter { a -> !a.ended && a.until.let { it == null || it > now() } }
            return JSONObject().put("announcements", JSONArray(live.map { it.json() }))
        }

        // Admin
        at("GET /v1/admin/report")?.let { return report() }
        at("POST /v1/admin/users/*")?.let { (phoneId) ->
            val u = user(phoneId)
            when (b.str("action")) {
                "block" -> u.blocked = true
                "unblock" -> u.blocked = false
                "unlink" -> u.email = null
                "approve" -> throw Fail(403, NO_GRANT)
                else -> throw Fail(400, "The action must be block, unblock, unlink or approve")
            }
            return JSONObject()
        }
        at("POST /v1/admin/access/settings")?.let {
            if (b.has("monthlyPrice")) monthlyPrice = b.getDouble("monthlyPrice")
            if (b.has("yearlyPrice")) yearlyPrice = b.getDouble("yearlyPrice")
            if (b.has("trialDays")) trialDays = b.getInt("trialDays")
            if (b.has("existingUntil")) existingUntil = if (b.isNull("existingUntil")) null else b.getLong("existingUntil")
            if (b.has("collectorGroupId")) collectorGroupId = b.str("collectorGroupId")
            return settings()
        }
        at("POST /v1/admin/access/qr")?.let {
            val method = b.str("method") ?: throw Fail(400, "A method is required")
            if (b.optBoolean("remove")) qr.remove(method) else {
                val img = b.optJSONObject("image") ?: throw Fail(400, "An image {type, data} is required")
                qr[method] = JSONObject().put("type", img.optString("type", "image/png")).put("data", img.getString("data"))
            }
            return settings()
        }
        at("POST /v1/admin/access/unmatched/clear")?.let { unmatched.clear(); return JSONObject() }
        at("GET /v1/admin/announcements")?.let {
            return JSONObject().put("announcements", JSONArray(anns.map { it.json().put("ended", it.ended) }))
        }
        at("POST /v1/admin/announcements")?.let {
            val a = Ann((anns.maxOfOrNull { it.id } ?: 0) + 1, now())
            anns += a
            return edit(a, b)
        }
        at("POST /v1/admin/announcements/*")?.let { (id) -> return edit(ann(id), b) }
        at("POST /v1/admin/announcements/*/end")?.let { (id) -> ann(id).ended = true; return JSONObject() }

        throw Fail(404, "No such route: $req")
    }

    private fun verdict(phoneId: String): JSONObject {
        val u = user(phoneId)
        val payment = u.payment?.takeIf { it.getLong("expiresAt") > now() }
        return JSONObject().put("state", if (u.blocked) "blocked" else "none")
            .put("trialDays", trialDays).put("monthlyPrice", monthlyPrice).put("yearlyPrice", yearlyPrice)
            .put("methods", JSONArray(qr.keys.toList())).put("hasQr", qr.isNotEmpty())
            .put("payment", payment ?: JSONObject.NULL).put("accountEmail", u.email ?: JSONObject.NULL)
    }

    private fun settings() = JSONObject().put("monthlyPrice", monthlyPrice).put("yearlyPrice", yearlyPrice)
        .put("trialDays", trialDays).put("existingUntil", existingUntil ?: JSONObject.NULL)
        .put("collectorGroupId", collectorGroupId ?: JSONObject.NULL)
        .put("qr", JSONObject().also { o -> qr.keys.forEach { o.put(it, true) } })

    private fun report() = JSONObject()
        .put("users", JSONArray(users.map { (phoneId, u) ->
            JSONObject().put("phoneId", phoneId).put("state", if (u.blocked) "blocked" else "none")
                .put("until", JSONObject.NULL).put("blocked", u.blocked).put("email", u.email ?: JSONObject.NULL)
                .put("shops", JSONArray(owned(phoneId).map { it.name }))
        }))
        .put("groups", JSONArray(groups.values.map { g ->
            JSONObject().put("id", g.id).put("name", g.name).put("owner", g.ownerPhone)
                .put("devices", JSONArray(g.devices.map { it.json() }))
        }))
        .put("settings", settings())
        .put("unmatched", JSONArray(unmatched))

    private fun ann(id: String) = anns.find { it.id.toString() == id } ?: throw Fail(404, "No such announcement")

    private fun edit(a: Ann, b: JSONObject): JSONObject {
        if (b.has("title")) a.title = b.str("title") ?: ""
        if (b.has("message")) a.message = b.str("message") ?: ""
        if (b.has("link")) a.link = b.str("link")
        if (b.has("until")) a.until = if (b.isNull("until")) null else b.getLong("until")
        if (b.has("kind")) a.kind = if (b.str("kind") == "update") "update" else "news"
        if (b.has("version")) a.version = b.str("version")
        b.optJSONObject("image")?.let {
            a.image = if (it.optBoolean("remove")) null else "data:${it.optString("type", "image/jpeg")};base64,${it.getString("data")}"
        }
        return a.json()
    }

    companion object {
        private const val PASS = "stand-in"
        private const val NO_GRANT = "This stand-in of the payment-speaker server grants no access"
        private const val STOP = "\u0000stop"

        /** Args: port (0 = any free one), admin key, optional signup key. */
        @JvmStatic
        fun main(args: Array<String>) {
            if (args.size < 2) {
                System.err.println("usage: StubServer <port> <adminKey> [signupKey]")
                exitProcess(2)
            }
            val s = StubServer(args[0].toInt(), args[1], args.getOrNull(2)).start()
            Runtime.getRuntime().addShutdownHook(Thread { s.stop() })
            println("payment-speaker server stand-in listening at ${s.url}")
        }
    }
}
