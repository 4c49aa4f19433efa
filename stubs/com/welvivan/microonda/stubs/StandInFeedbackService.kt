// STAND-IN for the feedback service's SDK, which is outside code that can't be had: it hands each
// report to the stand-in server (POST /api/v2/feedback on the server setting, multipart: type,
// message, include_logs, anonymous, an "attachment" part per file and a "logs" part; reply
// {"code":3000} on success), where FeedbackRoutes keeps it.
package com.welvivan.microonda.stubs

import android.content.Context
import android.net.Uri
import android.os.Process
import android.provider.OpenableColumns
import com.zoho.creator.framework.interfaces.TaskStatusCallback
import com.zoho.creator.framework.utils.ZOHOCreator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException

object StandInFeedbackService {
    private const val FEEDBACK_PATH = "/api/v2/feedback"
    private val OCTET_STREAM = "application/octet-stream".toMediaType()
    private val TEXT = "text/plain; charset=utf-8".toMediaType()
    private val client by lazy { OkHttpClient() }

    suspend fun send(
        context: Context,
        type: String,
        message: String,
        includeLogs: Boolean,
        isAnonymous: Boolean,
        attachments: List<Uri>,
        callback: TaskStatusCallback
    ) {
        val failure = withContext(Dispatchers.IO) {
            try {
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("type", type)
                    .addFormDataPart("message", message)
                    .addFormDataPart("include_logs", includeLogs.toString())
                    .addFormDataPart("anonymous", isAnonymous.toString())
                attachments.forEachIndexed { index, uri ->
                    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@forEachIndexed
                    body.addFormDataPart("attachment", displayName(context, uri) ?: "attachment$index", bytes.toRequestBody(OCTET_STREAM))
                    callback.onProgress((index + 1) * 100 / (attachments.size + 1))
                }
                if (includeLogs) {
                    body.addFormDataPart("logs", "logs.txt", readOwnLog().toRequestBody(TEXT))
                }
                val request = Request.Builder().url(ZOHOCreator.baseUrl.trimEnd('/') + FEEDBACK_PATH).post(body.build())
                val oauthHelper = ZOHOCreator.oauthHelper
                if (!isAnonymous && oauthHelper != null && oauthHelper.isUserSignedIn) {
                    request.header("Authorization", "Bearer " + oauthHelper.getAccessToken())
                }
                client.newCall(request.build()).execute().use { response ->
                    val reply = JSONObject(response.body?.string().orEmpty().ifEmpty { "{}" })
                    if (reply.optInt("code") == 3000) null else reply.optString("message", "Feedback not accepted")
                }
            } catch (e: Exception) {
                e.message ?: e.toString()
            }
        }
        if (failure == null) {
            callback.onProgress(100)
            callback.onSuccess()
        } else {
            callback.onFailure(failure)
        }
    }

    private fun displayName(context: Context, uri: Uri): String? =
        if (uri.scheme == "file") uri.lastPathSegment
        else context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    /** This process's recent log lines, from the stand-in device log where the host has no `logcat`. */
    private fun readOwnLog(): String {
        val command = listOf("logcat", "-d", "-t", "500", "--pid", Process.myPid().toString())
        val process = try {
            ProcessBuilder(command).redirectErrorStream(true).start()
        } catch (e: IOException) {
            StandInDeviceLog.start(command)
        }
        return process.inputStream.bufferedReader().use { it.readText() }
    }
}
