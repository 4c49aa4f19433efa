// Part of the STAND-IN server (StandInServer): reads multipart/form-data request bodies and turns a
// refused request into an error reply, for the routes of stubs/.
package com.welvivan.microonda.stubs

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer
import org.json.JSONObject

/** One part of a multipart body: a form field ([fileName] null) or a file. */
class Part(val name: String, val fileName: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

/** Ends a handler with [status] and a `{"code":2900,"message"}` reply (see [refusing]). */
class Refused(val status: Int, message: String) : Exception(message)

/** A handler whose [Refused] becomes its error reply. */
fun refusing(block: (StandInServer.Request) -> StandInServer.Response) = StandInServer.Handler { request ->
    try {
        block(request)
    } catch (e: Refused) {
        StandInServer.Response(e.status, JSONObject().put("code", 2900).put("message", e.message))
    }
}

fun StandInServer.Request.param(name: String): String =
    query[name]?.takeIf { it.isNotEmpty() } ?: throw Refused(400, "Missing query parameter: $name")

/**
 * The parts of a multipart/form-data body, in order. A part's own content type is only recorded
 * (a file part typed `multipart/form-data` without a boundary is not a nested body).
 */
fun StandInServer.Request.parts(): List<Part> {
    val boundary = headers["content-type"]?.toMediaTypeOrNull()?.parameter("boundary")
        ?: throw Refused(400, "Expected a multipart/form-data body")
    val parts = ArrayList<Part>()
    MultipartReader(Buffer().write(body), boundary).use { reader ->
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"] ?: throw Refused(400, "Part without Content-Disposition")
            val name = dispositionParam(disposition, "name") ?: throw Refused(400, "Part without a name")
            parts += Part(name, dispositionParam(disposition, "filename"), part.body.readByteArray())
        }
    }
    return parts
}

/** A quoted parameter of a Content-Disposition header, with the sender's %0A, %0D and %22 escapes undone. */
private fun dispositionParam(disposition: String, key: String): String? =
    Regex("""(?:^|;)\s*$key="([^"]*)"""").find(disposition)?.groupValues?.get(1)
        ?.replace("%0A", "\n")?.replace("%0D", "\r")?.replace("%22", "\"")
