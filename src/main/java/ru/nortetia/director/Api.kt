/*
 * Sends JSON-RPC requests over HTTP POST and keeps the session in a shared JSONObject, calling
 * persist after each change to its cookie or uid. Every public method goes through rpc, which
 * sends the request, captures the session_id cookie and turns JSON-RPC errors into Denied or
 * Rejected. Most methods go through call, which also adds a method name and unwraps an ok/data
 * envelope. login must run first so later requests carry the cookie, and logout clears it.
 */
package ru.nortetia.director

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Api(private val storage: JSONObject, private val persist: () -> Unit) {
    /**
     * Server root prefixed to every path; the director.portal system property overrides
     * CommunicationPolicy.ORIGIN.
     */
    private val base = System.getProperty("director.portal", CommunicationPolicy.ORIGIN)

    class Denied(message: String) : Exception(message)
    class Rejected(message: String) : Exception(message)

    @Synchronized
    @Throws(IOException::class, JSONException::class, Denied::class, Rejected::class)
    fun login(login: String, password: String): JSONObject {
        // Dropping the old cookie first makes authenticate run without a stale session; rpc stores
        // the new session_id.
        storage.remove("cookie")
        persist()
        val session = rpc("/web/session/authenticate", JSONObject()
            .put("db", "nortetia_demo").put("login", login).put("password", password)) as JSONObject
        // A missing or zero uid counts as failed credentials, and the stored uid is then not
        // updated.
        if (session.optInt("uid", 0) == 0) throw Denied("Не удалось войти.")
        storage.put("uid", session.getInt("uid"))
        persist()
        return session
    }

    @Throws(IOException::class, JSONException::class, Denied::class, Rejected::class)
    fun snapshot(): JSONObject = call("snapshot", JSONObject()) as JSONObject
    @Throws(IOException::class, JSONException::class, Denied::class, Rejected::class)
    fun incomingCalls(): JSONObject = call("calls.poll", JSONObject()) as JSONObject

    @Throws(IOException::class, JSONException::class, Denied::class, Rejected::class)
    fun prepareCall(event: CallEvent): JSONObject = call(
        "calls.prepare", JSONObject()
            .put("generation", event.generation).put("call", event.json())
    ) as JSONObject

    /**
     * Maps a known section to an action XML id, loads that action and returns its numeric id; an
     * unknown section or a non-positive id raises IllegalArgumentException.
     */
    fun communicationAction(section: String): Int {
        val xmlId = when (section) {
            "telphin_incoming" -> "nortetia_telphin.action_incoming"
            "telphin_dial" -> "nortetia_telphin.action_dial"
            "telphin_staff" -> "nortetia_telphin.action_mapping"
            else -> throw IllegalArgumentException("Неизвестный раздел связи")
        }
        val action = rpc("/web/action/load", JSONObject().put("action_id", xmlId)) as JSONObject
        return action.getInt("id").takeIf { it > 0 }
            ?: throw IllegalArgumentException("Раздел связи недоступен")
    }

    @Throws(IOException::class, JSONException::class, Denied::class, Rejected::class)
    fun messages(id: Int): JSONArray = call(
        "messages",
        JSONObject().put("channel_id", id),
    ) as JSONArray

    /**
     * getString and getJSONObject throw JSONException before any request when the operation lacks
     * key, generation, action or payload.
     */
    @Throws(IOException::class, JSONException::class, Denied::class, Rejected::class)
    fun execute(operation: JSONObject): JSONObject = call(
        "execute",
        JSONObject()
            .put("key", operation.getString("key"))
            .put("generation", operation.getString("generation"))
            .put("action", operation.getString("action"))
            .put("payload", operation.getJSONObject("payload")),
    ) as JSONObject

    @Throws(IOException::class, JSONException::class, Denied::class, Rejected::class)
    fun receipt(operation: JSONObject): JSONObject = call(
        "receipt",
        JSONObject()
            .put("key", operation.getString("key"))
            .put("generation", operation.getString("generation")),
    ) as JSONObject

    @Throws(IOException::class, JSONException::class, Denied::class, Rejected::class)
    fun logout() {
        // The finally block clears cookie and uid and persists even when destroy fails, while the
        // error still propagates.
        try { rpc("/web/session/destroy", JSONObject()) }
        finally {
            storage.remove("cookie"); storage.remove("uid"); persist()
        }
    }

    @Throws(IOException::class, JSONException::class, Denied::class, Rejected::class)
    private fun call(method: String, params: JSONObject): Any {
        // Writes into the caller's own params object rather than a copy.
        params.put("method", method)
        val data = rpc("/director/api/v1", params) as JSONObject
        // A missing ok counts as false; code forbidden maps to Denied, anything else to Rejected
        // with a default message.
        if (!data.optBoolean("ok")) {
            if (data.optString("code") == "forbidden") throw Denied(data.optString("message"))
            throw Rejected(data.optString("message", "Операция отклонена"))
        }
        // get throws JSONException when data is absent; callers cast the result and fail if its
        // type differs.
        return data["data"]
    }

    @Throws(IOException::class, JSONException::class, Denied::class, Rejected::class)
    private fun rpc(path: String, params: JSONObject): Any {
        val connection = (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            // Redirects are not followed, so a redirect reply fails the 200 check below as
            // IOException.
            connectTimeout = 15000; readTimeout = 30000; instanceFollowRedirects = false
            setRequestProperty("Content-Type", "application/json")
            storage.optString("cookie").takeIf { it.isNotBlank() }?.let {
                setRequestProperty("Cookie", it)
            }
        }
        try {
            connection.outputStream.use {
                it.write(JSONObject()
                    .put("jsonrpc", "2.0").put("method", "call").put("id", 1).put("params", params)
                    .toString().toByteArray()
                )
            }
            if (connection.responseCode != 200) throw IOException("Сервер: HTTP ${connection.responseCode}")
            // Keep the session cookie issued by the server for later requests
            connection.headerFields.entries.filter { it.key.equals("Set-Cookie", true) }
                .flatMap { it.value }.forEach { value ->
                    if (value.startsWith("session_id=")) {
                        // Only the name=value part is kept, so session_id=abc; Path=/ becomes
                        // session_id=abc, replacing the stored cookie.
                        storage.put("cookie", value.substringBefore(';')); persist()
                    }
                }
            val response = JSONObject(connection.inputStream.bufferedReader().readText())
            if (response.has("error")) {
                val error = response.getJSONObject("error")
                // Code 100 or an error data name containing AccessDenied means the session is
                // gone; other errors become Rejected with the server message when present.
                if (error.optInt("code") == 100 || error.optJSONObject("data")?.optString("name")?.contains("AccessDenied") == true) {
                    throw Denied("Сессия завершена. Войдите снова.")
                }
                throw Rejected(error.optJSONObject("data")?.optString("message", null) ?: "Сервер не выполнил запрос.")
            }
            // An absent result yields an empty JSONObject.
            return response.opt("result") ?: JSONObject()
        } finally {
            connection.disconnect()
        }
    }
}
