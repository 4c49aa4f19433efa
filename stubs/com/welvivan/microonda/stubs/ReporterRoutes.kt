// STAND-IN for the issue reporter's REST API (part of StandInServer), as QuartzApiService sends it:
// hands out a department's keys, starts recording sessions, and keeps per session the client logs,
// the uploaded video, the edit details with their overlay images and audio, and the submitted form
// with its attachments. The reporter sends no access token, so these routes need none.
package com.welvivan.microonda.stubs

import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object ReporterRoutes {
    private const val BASE = "/api/v2/mobile/feedback"

    class Department {
        val workspaceRefId = UUID.randomUUID().toString()
        val departmentRefId = UUID.randomUUID().toString()
    }

    /** What the server holds for one recording session. */
    class Session(val department: Department, val recordingIdentifier: String, val startTime: Long) {
        /** The `consoleLogs` entries of every clientLogs call, in order of arrival. */
        val consoleLogs = CopyOnWriteArrayList<JSONObject>()
        @Volatile var video: Part? = null
        /** The `recordingDetails` JSON of the last edit upload, and its files by part name. */
        @Volatile var editDetails: JSONObject? = null
        val editFiles = ConcurrentHashMap<String, Part>()
        /** The `feedbackDetails` JSON of the submit, and its `supportFiles` parts. */
        @Volatile var formDetails: JSONObject? = null
        val attachments = CopyOnWriteArrayList<Part>()
    }

    private val departments = CopyOnWriteArrayList<Department>()
    val sessions = ConcurrentHashMap<String, Session>()
    @Volatile var lastSession: Session? = null
        private set

    /** Creates a department on the server: its keys call answers from then on. */
    fun addDepartment(workspaceLinkName: String, departmentLinkName: String): Department {
        val department = Department()
        departments += department
        StandInServer.route("GET", "/api/v2/$workspaceLinkName/$departmentLinkName/keys", needsToken = false) {
            StandInServer.Response(
                200,
                JSONObject().put("workspaceRefId", department.workspaceRefId).put("departmentRefId", department.departmentRefId)
            )
        }
        return department
    }

    /** The session named by the query, checked against the keys the request carries. */
    private fun sessionOf(request: StandInServer.Request, withDepartment: Boolean): Session {
        val id = request.param("recordingIdentifier")
        val session = sessions[id] ?: throw Refused(404, "No such recording session: $id")
        if (request.param("workspaceKey") != session.department.workspaceRefId ||
            (withDepartment && request.param("departmentKey") != session.department.departmentRefId)
        ) throw Refused(403, "Keys do not match the recording session")
        return session
    }

    private fun jsonParam(request: StandInServer.Request, name: String): JSONObject = try {
        JSONObject(request.param(name))
    } catch (e: org.json.JSONException) {
        throw Refused(400, "$name is not a JSON object")
    }

    /** The file parts of the body; the `empty_part` placeholder sent when there are none is dropped. */
    private fun fileParts(request: StandInServer.Request) = request.parts().filter { it.name != "empty_part" }

    private fun ok() = StandInServer.Response(200, JSONObject().put("status", "success"))

    fun register() {
        // The department the app's reporter is set up for (the server's own data).
        addDepartment("microonda", "support")

        // {"recordingIdentifier","startTime"(epoch ms)}
        StandInServer.route("POST", "$BASE/start", needsToken = false, handler = refusing { request ->
            val workspaceKey = request.param("workspaceKey")
            val departmentKey = request.param("departmentKey")
            val department = departments.firstOrNull { it.workspaceRefId == workspaceKey && it.departmentRefId == departmentKey }
                ?: throw Refused(403, "Unknown workspace or department key")
            val session = Session(department, UUID.randomUUID().toString(), System.currentTimeMillis())
            sessions[session.recordingIdentifier] = session
            lastSession = session
            StandInServer.Response(200, JSONObject().put("recordingIdentifier", session.recordingIdentifier).put("startTime", session.startTime))
        })

        StandInServer.route("POST", "$BASE/clientlogs", needsToken = false, handler = refusing { request ->
            val session = sessionOf(request, withDepartment = false)
            val logs = request.parts().firstOrNull { it.name == "clientLogs" } ?: throw Refused(400, "No clientLogs field")
            val entries = try {
                JSONObject(logs.text).getJSONArray("consoleLogs")
            } catch (e: org.json.JSONException) {
                throw Refused(400, "clientLogs has no consoleLogs array")
            }
            for (i in 0 until entries.length()) session.consoleLogs += entries.getJSONObject(i)
            ok()
        })

        StandInServer.route("POST", "$BASE/video", needsToken = false, handler = refusing { request ->
            val session = sessionOf(request, withDepartment = true)
            session.video = request.parts().firstOrNull { it.name == "videochunk" && it.bytes.isNotEmpty() }
                ?: throw Refused(400, "No videochunk file")
            ok()
        })

        StandInServer.route("PUT", "$BASE/video", needsToken = false, handler = refusing { request ->
            val session = sessionOf(request, withDepartment = true)
            if (session.video == null) throw Refused(409, "No video uploaded for this session")
            val details = jsonParam(request, "recordingDetails")
            val files = fileParts(request)
            session.editFiles.clear()
            files.forEach { session.editFiles[it.name] = it }
            session.editDetails = details
            ok()
        })

        StandInServer.route("POST", "$BASE/submit", needsToken = false, handler = refusing { request ->
            val session = sessionOf(request, withDepartment = true)
            val details = jsonParam(request, "feedbackDetails")
            val files = fileParts(request)
            session.attachments.clear()
            session.attachments += files
            session.formDetails = details
            ok()
        })
    }
}
