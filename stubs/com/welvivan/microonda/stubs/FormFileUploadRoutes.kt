// STAND-IN for the server's form file-upload API (part of StandInServer): keeps the file sent for a
// form's file-upload field (multipart, part "file") and answers the id the form submits it by.
package com.welvivan.microonda.stubs

import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object FormFileUploadRoutes {
    class UploadedFile(val userId: String, val file: Part)

    /** The files received, by the id the server answered. */
    val files = ConcurrentHashMap<String, UploadedFile>()

    fun register() {
        // {"code":3000,"file_id"}
        StandInServer.route("POST", "/api/v2/form/fileupload", handler = refusing { request ->
            val file = request.parts().firstOrNull { it.name == "file" && it.fileName != null }
                ?: throw Refused(400, "No file part")
            val id = UUID.randomUUID().toString()
            files[id] = UploadedFile(request.userId!!, file)
            StandInServer.Response(200, JSONObject().put("code", 3000).put("file_id", id))
        })
    }
}
