/*
 * Models an incoming call as a validated record. parse checks the raw JSON and builds the record,
 * and fromServer adjusts a server entry and then sends it through parse, so both paths share the
 * same checks. json() gives the object that is passed to the page's accept call, and operation
 * builds an idempotent call action request.
 */
package ru.nortetia.director

import java.util.UUID
import org.json.JSONObject

data class CallEvent(
    val uid: Int,
    val generation: String,
    val kind: String,
    val id: Int,
    val token: String,
    val key: String,
    val title: String,
    val video: Boolean,
    val deadline: Long,
    val channelId: Int = 0,
) {
    fun json() = JSONObject().put("uid", uid).put("generation", generation).put("kind", kind).put("id", id)
        .put("token", token).put("key", key).put("title", title).put("video", video).put("deadline", deadline)
        .put("channel_id", channelId)

    /**
     * The key is a name-based MD5 UUID of uid, generation, call key and action, so repeating one
     * action for one call always gives the same key.
     */
    fun operation(action: String) = JSONObject().put(
        "key", UUID.nameUUIDFromBytes("$uid:$generation:$key:$action".toByteArray()).toString(),
    ).put("generation", generation).put("action", "call.$action")
        .put("payload", JSONObject().put("kind", kind).put("id", id).put("token", token))

    companion object {
        private val kinds = setOf("rtc", "telphin")
        private val safe = Regex("[a-zA-Z0-9-]{1,80}")
        fun parse(j: JSONObject): CallEvent {
            val kind = j.getString("kind")
            val id = j.getInt("id")
            val token = j.getString("token")
            val uid = j.getInt("uid")
            val generation = j.getString("generation")
            // Throws IllegalArgumentException unless kind is listed, id and uid are positive,
            // token is 1–80 letters, digits or hyphens, and generation has 1–100 characters.
            require(kind in kinds && id > 0 && uid > 0 && safe.matches(token) && generation.length in 1..100)
            // Key joins kind, id and token, for example rtc:12:abc. Title is cut to 100
            // characters, and channel_id defaults to 0.
            return CallEvent(
                uid, generation, kind, id,
                token, "$kind:$id:$token",
                j.optString("title", "Sample App").take(100), j.optBoolean("video"), j.getLong("deadline"),
                j.optInt("channel_id"),
            )
        }

        // The deadline is the server-side remaining time, clamped to 0..45 seconds, added to the local clock.
        fun fromServer(j: JSONObject, root: JSONObject, now: Long): CallEvent {
            val server = root.getLong("server_time")
            // For example, expires 1030 and server_time 1000 give 30000 ms. An expiry before the
            // server time gives 0.
            val local = (j.getLong("expires") - server).coerceIn(0, 45) * 1000
            // Works on a copy of j, so the caller's object is left unchanged.
            return parse(JSONObject(j.toString()).put("uid", root.getInt("uid")).put("generation", root.getString("generation")).put("deadline", now + local))
        }
    }
}
