// STAND-IN for the feedback service (part of StandInServer): keeps each feedback or error report that
// AppMobileInterface posts (multipart: type, message, include_logs, anonymous, "attachment" files,
// a "logs" file), with the user its token names unless it was sent anonymously.
package com.welvivan.microonda.stubs

import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

object FeedbackRoutes {
    class Feedback(
        val userId: String?,
        val type: String,
        val message: String,
        val includeLogs: Boolean,
        val anonymous: Boolean,
        val attachments: List<Part>,
        /** The "logs" part's text; null when none was sent. */
        val logs: String?
    )

    /** Every report received, in order of arrival. */
    val received = CopyOnWriteArrayList<Feedback>()

    fun register() {
        // {"code":3000,"feedback_id"}
        StandInServer.route("POST", "/api/v2/feedback", needsToken = false, handler = refusing { request ->
            val parts = request.parts()
            fun field(name: String) = parts.firstOrNull { it.name == name && it.fileName == null }?.text
            val type = field("type")?.takeIf { it == "feedback" || it == "issue" } ?: throw Refused(400, "type must be feedback or issue")
            val message = field("message")?.takeIf { it.isNotBlank() } ?: throw Refused(400, "Empty message")
            val includeLogs = field("include_logs").toBoolean()
            val anonymous = field("anonymous").toBoolean()
            received += Feedback(
                if (anonymous) null else request.userId,
                type,
                message,
                includeLogs,
                anonymous,
                parts.filter { it.name == "attachment" },
                parts.firstOrNull { it.name == "logs" }?.text
            )
            StandInServer.Response(200, JSONObject().put("code", 3000).put("feedback_id", received.size))
        })
    }
}
