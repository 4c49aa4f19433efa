// STAND-IN for the server's workspace and application-list API (part of StandInServer): keeps each
// user's workspaces with their applications and answers WorkSpaceRepository.fetchWorkSpaces and the
// app-list call.
package com.welvivan.microonda.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

object WorkspaceRoutes {
    class Application(val name: String, val linkName: String, val themeColor: Int, val offlineSupported: Boolean)

    class Workspace(val id: String, val name: String) {
        val applications = CopyOnWriteArrayList<Application>()
    }

    private val store = ConcurrentHashMap<String, MutableList<Workspace>>()
    private val lastId = AtomicInteger()

    /** Adds a workspace named [name] with [appNames] to [userId]'s list. */
    fun addWorkspace(userId: String, name: String, vararg appNames: String): Workspace {
        val workspace = Workspace("ws-" + lastId.incrementAndGet(), name)
        // Theme colours cycle through 1..5; every other application is set up for offline use.
        appNames.forEach {
            val n = lastId.get() + workspace.applications.size
            workspace.applications += Application(it, it.lowercase().replace(' ', '_'), n % 5 + 1, n % 2 == 1)
        }
        workspacesOf(userId) += workspace
        return workspace
    }

    /** The workspaces the server holds for [userId]; a new user gets the server's starting set. */
    fun workspacesOf(userId: String): MutableList<Workspace> {
        store[userId]?.let { return it }
        if (store.putIfAbsent(userId, CopyOnWriteArrayList()) == null) {
            addWorkspace(userId, "My Workspace", "Inventory Tracker", "Field Visits")
            addWorkspace(userId, "Team Projects", "Help Desk")
            addWorkspace(userId, "Partners")
        }
        return store.getValue(userId)
    }

    fun register() {
        // {"code":3000,"workspaces":[{"workspace_id","name"}]}
        StandInServer.route("GET", "/api/v2/workspaces") { request ->
            val list = JSONArray()
            workspacesOf(request.userId!!).forEach { list.put(JSONObject().put("workspace_id", it.id).put("name", it.name)) }
            StandInServer.Response(200, JSONObject().put("code", 3000).put("workspaces", list))
        }
        // ?workspace_id= (optional: without it, the apps of all the user's workspaces)
        // {"code":3000,"applications":[{"application_name","link_name","workspace_id","theme_color","offline_supported"}]}
        StandInServer.route("GET", "/api/v2/applications", handler = refusing { request ->
            val workspaces = workspacesOf(request.userId!!)
            val wanted = request.query["workspace_id"]?.takeIf { it.isNotEmpty() }
            if (wanted != null && workspaces.none { it.id == wanted }) throw Refused(404, "No such workspace: $wanted")
            val list = JSONArray()
            workspaces.filter { wanted == null || it.id == wanted }.forEach { workspace ->
                workspace.applications.forEach {
                    list.put(
                        JSONObject().put("application_name", it.name).put("link_name", it.linkName).put("workspace_id", workspace.id)
                            .put("theme_color", it.themeColor).put("offline_supported", it.offlineSupported)
                    )
                }
            }
            StandInServer.Response(200, JSONObject().put("code", 3000).put("applications", list))
        })
    }
}
