/*
 * Describes one of the user's applications and fetches the list of them. The fetch sends a GET
 * request, parses the reply as JSON, checks its code, stores the raw reply as the app-list cache,
 * and maps each entry to a ZCApplication. Parse and code failures throw ZCException tagged with
 * the call's label and path.
 */
package com.welvivan.microonda.zcmodelsession

import com.zoho.creator.framework.api.ZCURL
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.network.NetworkUtil
import com.zoho.creator.framework.utils.JSONParserNew
import com.zoho.creator.framework.utils.ZOHOCreator
import org.json.JSONException
import org.json.JSONObject

/** One of the user's applications. */
data class ZCApplication(
    val appLinkName: String,
    val appName: String?,
    val themeColor: Int,
    val isOfflineSupported: Boolean
) {
    companion object {
        private const val API = "/api/v2/applications"

        /**
         * The signed-in user's applications (GET /api/v2/applications, reply
         * `{"code":3000,"applications":[{"link_name","application_name","theme_color","offline_supported"}]}`).
         * The reply is kept as the app-list cache.
         */
        @Throws(ZCException::class)
        suspend fun fetchUserApplications(): List<ZCApplication> {
            val api = ZCURL(API)
            val response = NetworkUtil.postURLUsingGETMethod(api, "Get Applications API")
            val json = try {
                JSONObject(response)
            } catch (e: JSONException) {
                // An unreadable reply becomes a type-2 ZCException carrying the parser's message.
                throw ZCException(errorText(), 2, "Error in parser: ${e.message}").setApiDetails("Get Applications", api.zcApi)
            }
            val code = JSONParserNew.parseCodeInResponse(json)
            if (code != 3000) {
                // Any code other than 3000 becomes type 5, using the server's message when the
                // reply has one.
                throw ZCException(json.optString("message", errorText()), 5, "Error code: $code").setApiDetails("Get Applications", api.zcApi)
            }
            // Written before the entries are mapped, so a reply with a malformed entry is cached
            // even though getJSONObject then throws JSONException.
            ZOHOCreator.getZCAppRepository().cacheAppList(null, response)
            val array = json.optJSONArray("applications") ?: return emptyList()
            return (0 until array.length()).map {
                val item = array.getJSONObject(it)
                // Missing keys: link_name becomes "", an empty application_name becomes null,
                // theme_color falls back to 1 and offline support to false.
                ZCApplication(
                    item.optString("link_name"),
                    item.optString("application_name").ifEmpty { null },
                    item.optInt("theme_color", 1),
                    item.optBoolean("offline_supported", false)
                )
            }
        }

        private fun errorText() = ZOHOCreator.getResourceString().getString("an_error_has_occured")
    }
}
