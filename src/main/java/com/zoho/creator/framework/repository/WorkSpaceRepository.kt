/*
 * Reads the workspace list from the server and keeps one chosen default in a private preferences
 * file. fetchWorkSpaces calls NetworkUtil, checks the reply's code and maps each array item to a
 * workspace. The default is written and read back under two fixed keys. Both default methods need
 * the application context and do nothing without it.
 */
package com.zoho.creator.framework.repository

import android.content.Context
import com.zoho.creator.framework.api.ZCURL
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.network.NetworkUtil
import com.zoho.creator.framework.user.ZCWorkSpace
import com.zoho.creator.framework.utils.JSONParserNew
import com.zoho.creator.framework.utils.ZOHOCreator
import org.json.JSONObject

/**
 * The user's workspaces: the list comes from the server (GET /api/v2/workspaces, reply
 * `{"code":3000,"workspaces":[{"workspace_id","name"}]}`); the default one is kept on the device.
 */
class WorkSpaceRepository internal constructor() {

    /**
     * Null when the framework has no application context yet.
     */
    private fun prefs() = ZOHOCreator.applicationContext?.getSharedPreferences("zc_workspaces", Context.MODE_PRIVATE)

    fun getDefaultWorkSpace(): ZCWorkSpace? {
        val prefs = prefs() ?: return null
        // The id key alone decides whether a default exists; the name may still be null.
        if (!prefs.contains(KEY_ID)) return null
        return ZCWorkSpace(prefs.getString(KEY_ID, null), prefs.getString(KEY_NAME, null))
    }

    /** Makes [workSpace] the default; null clears it. */
    fun setDefaultWorkSpace(workSpace: ZCWorkSpace?) {
        val editor = prefs()?.edit() ?: return
        // Null clears the whole file. putString with a null id removes that key, so a workspace
        // without an id reads back as no default.
        if (workSpace == null) editor.clear() else editor.putString(KEY_ID, workSpace.workSpaceId).putString(KEY_NAME, workSpace.name)
        // apply writes to disk in the background, but reads made right after already see the new
        // values.
        editor.apply()
    }

    @Throws(ZCException::class)
    suspend fun fetchWorkSpaces(): List<ZCWorkSpace> {
        val api = ZCURL("/api/v2/workspaces")
        val response = NetworkUtil.postURLUsingGETMethod(api, "Get Workspaces API")
        // A reply that is not a JSON object, including an empty body, becomes a parser
        // ZCException.
        val json = try {
            JSONObject(response)
        } catch (e: Exception) {
            throw ZCException(ZOHOCreator.getResourceString().getString("an_error_has_occured"), 2, "Error in parser: ${e.message}")
                .setApiDetails("Get Workspaces", api.zcApi)
        }
        val code = JSONParserNew.parseCodeInResponse(json)
        // Any code other than 3000 fails, including a missing code read as -1; the server's
        // message is used when it sent one.
        if (code != 3000) {
            throw ZCException(json.optString("message", ZOHOCreator.getResourceString().getString("an_error_has_occured")), 5, "Error code: $code")
                .setApiDetails("Get Workspaces", api.zcApi)
        }
        // A success reply without a workspaces array gives an empty list.
        val array = json.optJSONArray("workspaces") ?: return emptyList()
        return (0 until array.length()).map {
            val item = array.getJSONObject(it)
            // optString turns a missing id or name into "", not null.
            ZCWorkSpace(item.optString("workspace_id"), item.optString("name"))
        }
    }

    private companion object {
        const val KEY_ID = "default_workspace_id"
        const val KEY_NAME = "default_workspace_name"
    }
}
