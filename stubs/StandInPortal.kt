/*
 * Stand-in for the company portal and the model download host, which can't be had here: a small
 * in-process HTTP server on a free loopback port with its own users, sessions, ringing calls,
 * channels, tasks and kept operation results, serving the stand-in model files from stubs/models.
 * It points the app at itself through the director.portal and director.models settings.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StandInPortal : AutoCloseable {
    inner class Call(val id: Int, val uid: Int, val kind: String, val title: String, val expires: Long, val channelId: Int) {
        val token = UUID.randomUUID().toString()
        var state = "ringing"
        fun ringing(now: Long) = state == "ringing" && expires > now
        fun json() = JSONObject().put("kind", kind).put("id", id).put("token", token).put("title", title)
            .put("video", false).put("expires", expires).put("channel_id", channelId)
    }

    private val users = mapOf("director" to ("demo-2026" to 7))
    private val people = JSONArray().put(person(7, "Игорь Ветров")).put(person(8, "Анна Смирнова")).put(person(9, "Борис Петров"))
    private val departments = JSONArray().put(JSONObject().put("id", 1).put("name", "Отдел продаж").put("users", JSONArray(listOf(8, 9))))
    private val actions = mapOf("nortetia_telphin.action_incoming" to 41, "nortetia_telphin.action_dial" to 42, "nortetia_telphin.action_mapping" to 43)
    private val channels = mapOf(5 to JSONArray().put(JSONObject().put("author", "Анна Смирнова").put("body", "Подключаюсь")))
    val sessions = mutableMapOf<String, Int>()
    private val generations = mutableMapOf<Int, String>()
    private val calls = mutableListOf<Call>()
    val tasks = JSONArray()
    private val results = mutableMapOf<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { synchronized(this) { handle(it) } }
        server.start()
        System.setProperty("director.portal", url)
        System.setProperty("director.models", url)
    }

    private fun person(id: Int, name: String) = JSONObject().put("id", id).put("name", name)

    /** Makes a call to the user ring for [seconds]. */
    @Synchronized
    fun ring(kind: String, title: String, seconds: Long, channelId: Int = 0, uid: Int = 7) =
        Call(calls.size + 1, uid, kind, title, System.currentTimeMillis() / 1000 + seconds, channelId).also { calls += it }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path.startsWith("/downloads/director/models/")) return model(exchange, path.substringAfterLast('/'))
        val params = JSONObject(exchange.requestBody.readBytes().decodeToString()).optJSONObject("params") ?: JSONObject()
        val uid = sessions[exchange.requestHeaders.getFirst("Cookie")?.substringAfter("session_id=")]
        val result: Any = when (path) {
            "/web/session/authenticate" -> authenticate(exchange, params)
            "/web/session/destroy" -> { sessions.values.remove(uid); JSONObject() }
            "/web/action/load" -> actions[params.optString("action_id")]?.let { JSONObject().put("id", it) }
                ?: return reply(exchange, error(200, "Действие не найдено"))
            "/director/api/v1" -> api(uid ?: return reply(exchange, error(100, "Сессия истекла")), params)
            else -> return send(exchange, 404, ByteArray(0))
        }
        reply(exchange, JSONObject().put("jsonrpc", "2.0").put("id", 1).put("result", result))
    }

    private fun authenticate(exchange: HttpExchange, params: JSONObject): JSONObject {
        val user = users[params.optString("login")]
        if (params.optString("db") != "nortetia_demo" || user?.first != params.optString("password")) return JSONObject().put("uid", 0)
        val session = UUID.randomUUID().toString()
        sessions[session] = user.second
        generations[user.second] = UUID.randomUUID().toString()
        exchange.responseHeaders.add("Set-Cookie", "session_id=$session; Path=/; HttpOnly")
        return JSONObject().put("uid", user.second)
    }

    private fun api(uid: Int, params: JSONObject): JSONObject {
        val generation = generations.getValue(uid)
        val now = System.currentTimeMillis() / 1000
        return when (params.optString("method")) {
            "snapshot" -> ok(JSONObject().put("uid", uid).put("generation", generation).put("people", people)
                .put("departments", departments).put("tasks", tasks))
            "calls.poll" -> ok(JSONObject().put("uid", uid).put("generation", generation).put("server_time", now)
                .put("calls", JSONArray(calls.filter { it.uid == uid && it.ringing(now) }.map { it.json() })))
            "calls.prepare" -> find(uid, params.getJSONObject("call"), now)?.let { it.state = "taken"; ok(it.json()) } ?: gone()
            "messages" -> ok(channels[params.optInt("channel_id")] ?: JSONArray())
            "execute" -> results.getOrPut(params.getString("key")) { execute(uid, generation, params, now) }
            "receipt" -> results[params.optString("key")] ?: fail("unknown", "Операция не найдена")
            else -> fail("unknown", "Неизвестный метод")
        }
    }

    private fun execute(uid: Int, generation: String, params: JSONObject, now: Long): JSONObject {
        if (params.optString("generation") != generation) return fail("stale", "Данные устарели. Обновите экран.")
        val payload = params.getJSONObject("payload")
        return when (params.optString("action")) {
            "call.decline" -> find(uid, payload, now)?.let { it.state = "declined"; ok(it.json()) } ?: gone()
            "task.create" -> ok(JSONObject(payload.toString()).put("id", tasks.length() + 1).put("author", uid).also { tasks.put(it) })
            else -> fail("unknown", "Неизвестное действие")
        }
    }

    private fun find(uid: Int, call: JSONObject, now: Long) = calls.firstOrNull {
        it.uid == uid && it.kind == call.optString("kind") && it.id == call.optInt("id") &&
            it.token == call.optString("token") && it.ringing(now)
    }

    private fun ok(data: Any) = JSONObject().put("ok", true).put("data", data)
    private fun fail(code: String, message: String) = JSONObject().put("ok", false).put("code", code).put("message", message)
    private fun gone() = fail("gone", "Звонок уже завершён")

    private fun error(code: Int, message: String) = JSONObject().put("jsonrpc", "2.0").put("id", 1).put("error",
        JSONObject().put("code", code).put("message", message).put("data", JSONObject().put("message", message)))

    private fun model(exchange: HttpExchange, name: String) {
        val file = File("stubs/models", name)
        if (!file.isFile) return send(exchange, 404, ByteArray(0))
        val bytes = file.readBytes()
        // Only the first offset of a Range header is read. A range end or a list of ranges is
        // ignored, and the file is always sent from that offset to its last byte. HTTP lets a
        // server answer with just the span that was asked for.
        val from = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
        if (from > 0) exchange.responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
        send(exchange, if (from > 0) 206 else 200, bytes.copyOfRange(from, bytes.size))
    }

    private fun reply(exchange: HttpExchange, json: JSONObject) = send(exchange, 200, json.toString().toByteArray())

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
