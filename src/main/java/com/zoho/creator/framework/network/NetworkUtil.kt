/*
 * Sends HTTP requests through one shared OkHttp client. Each public call picks the method and
 * body. execute then resolves the URL through the sign-in helper, adds the user agent, the bearer
 * token and the host's custom header, runs the call on the IO dispatcher and returns the body
 * text. An unresolvable URL and a failed connection both surface as a ZCException tagged with the
 * API name.
 */
package com.zoho.creator.framework.network

import com.zoho.creator.framework.api.ZCURL
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.utils.ZOHOCreator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.io.IOException

/** HTTP calls to the framework's server; each returns the reply body as text. */
object NetworkUtil {
    /**
     * Built on first use and reused by every call, so all requests share its connection pool.
     */
    private val client by lazy { OkHttpClient() }

    @Throws(ZCException::class)
    suspend fun postURLUsingGETMethod(api: ZCURL, apiName: String): String =
        execute(api, apiName, Request.Builder().get())

    @Throws(ZCException::class)
    suspend fun postURLUsingPostMethod(api: ZCURL, apiName: String, body: String): String =
        execute(api, apiName, Request.Builder().post(body.toRequestBody("application/json; charset=utf-8".toMediaType())))

    /** Sends [file] as the multipart form part [partName], named [fileName]. */
    @Throws(ZCException::class)
    suspend fun postFileUsingMultipart(api: ZCURL, apiName: String, partName: String, file: File, fileName: String): String =
        execute(api, apiName, Request.Builder().post(MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(partName, fileName, file.asRequestBody("application/octet-stream".toMediaType())).build()))

    /**
     * OkHttp's blocking execute runs on Dispatchers.IO, so callers may suspend from the main
     * thread.
     */
    private suspend fun execute(api: ZCURL, apiName: String, builder: Request.Builder): String = withContext(Dispatchers.IO) {
        // With no sign-in helper, the URL is used untransformed and no token is sent.
        val oauthHelper = ZOHOCreator.oauthHelper
        // Without a server setting there is no URL to call: the server can't be reached.
        val url = (oauthHelper?.getTransformedUrl(api.url) ?: api.url).toHttpUrlOrNull()
            ?: throw ZCException(ZOHOCreator.getResourceString().getString("an_error_has_occured"), 3, "$apiName: no server at ${api.url}")
                .setApiDetails(apiName, api.zcApi)
        // header replaces any earlier value of the same name.
        builder.url(url).header("User-Agent", userAgent())
        // The token is attached only while the helper reports a signed-in user.
        if (oauthHelper != null && oauthHelper.isUserSignedIn) {
            builder.header("Authorization", "Bearer " + oauthHelper.getAccessToken())
        }
        // Added last, so a custom pair named User-Agent or Authorization replaces the value set
        // above.
        ZOHOCreator.mobileInterface?.getCustomRequestHeader()?.let { builder.header(it.first, it.second) }
        try {
            // use closes the response; a reply with no body gives "", whatever the status code.
            client.newCall(builder.build()).execute().use { it.body?.string() ?: "" }
        } catch (e: IOException) {
            // A connection failure gets the same error code as the missing-URL case, with the
            // cause's message in the detail text.
            throw ZCException(ZOHOCreator.getResourceString().getString("an_error_has_occured"), 3, "$apiName: ${e.message}")
                .setApiDetails(apiName, api.zcApi)
        }
    }

    private fun userAgent(): String {
        val config = ZOHOCreator.buildConfiguration
        // Example: prefix "App", version "5.0", type "android" and suffix "" give "App/5.0
        // (android)"; the suffix follows directly with no space added.
        return "${config.getUserAgentPrefix()}/${config.getAgentVersion()} (${config.getAgentType()})${config.getUserAgentSuffix()}"
    }
}
