// STAND-IN for the server's notification-preference API (part of StandInServer): keeps each user's
// category switches and answers the fetch and save calls of NotificationsAPI.V2.
package com.welvivan.microonda.stubs

import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object NotificationPreferenceRoutes {
    private const val PATH = "/api/v2/notifications/preferences"
    private val CATEGORIES = listOf("record_mentions", "approval_workflow", "blueprint")

    /** Each user's switches; a new user has every category on. */
    private val store = ConcurrentHashMap<String, MutableMap<String, Boolean>>()

    /** The switches the server holds for [userId]. */
    fun flagsOf(userId: String): MutableMap<String, Boolean> =
        store.getOrPut(userId) { CATEGORIES.associateWithTo(LinkedHashMap()) { true } }

    fun register() {
        StandInServer.route("GET", PATH) { request ->
            val categories = JSONObject()
            flagsOf(request.userId!!).forEach { (key, enabled) -> categories.put(key, enabled) }
            StandInServer.Response(200, JSONObject().put("code", 3000).put("notification_category", categories))
        }
        StandInServer.route("POST", "$PATH/update") { request ->
            val categories = try {
                JSONObject(request.text).getJSONObject("notification_category")
            } catch (e: Exception) {
                return@route StandInServer.Response(400, JSONObject().put("code", 2900).put("message", "Invalid request body"))
            }
            val flags = flagsOf(request.userId!!)
            val unknown = categories.keys().asSequence().firstOrNull { it !in CATEGORIES }
            if (unknown != null) {
                return@route StandInServer.Response(400, JSONObject().put("code", 2900).put("message", "Unknown category: $unknown"))
            }
            categories.keys().forEach { flags[it] = categories.getBoolean(it) }
            StandInServer.Response(200, JSONObject().put("code", 3000).put("status", "success"))
        }
    }
}
