/*
 * Checks addresses against the ORIGIN host and builds ORIGIN-based entry URLs for sections.
 */
package ru.nortetia.director

import java.net.URI

/** Локальный фильтр адресов связи. Разрешены только HTTPS-адреса доверенного хоста. */
object CommunicationPolicy {
    const val ORIGIN = "https://www.company.example"
    /**
     * True only for https, the ORIGIN host, no user info and a default or 443 port; parse errors
     * give false.
     */
    fun trusted(value: String?): Boolean = try {
        val uri = URI(value.orEmpty())
        uri.scheme == "https" && uri.host == URI(ORIGIN).host && uri.userInfo == null &&
            (uri.port == -1 || uri.port == 443)
    } catch (_: Exception) { false }

    /**
     * A listed section with actionId 0 falls through to the app path.
     */
    fun entry(section: String, actionId: Int = 0): String = ORIGIN +
        if (section in setOf("telphin_dial", "telphin_incoming", "telphin_staff") && actionId > 0) {
            "/hub/action-$actionId"
        } else if (section.startsWith("telphin")) {
            "/telephony/telphin/app"
        } else {
            "/hub/discuss"
        }

    fun loginPage(value: String?): Boolean = try {
        // Only the path is compared; the host is ignored.
        URI(value.orEmpty()).path == "/web/login"
    } catch (_: Exception) { false }
}
