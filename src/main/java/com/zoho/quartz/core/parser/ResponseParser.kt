/*
 * Turns JSON response bodies into Product and QuartzSession values. Both methods turn a null body,
 * malformed JSON or a missing field into a QuartzException with ErrorCode.RESPONSE_ERROR, so
 * callers only handle that one exception type.
 */
package com.zoho.quartz.core.parser

import com.zoho.quartz.core.exception.ErrorCode
import com.zoho.quartz.core.exception.QuartzException
import com.zoho.quartz.core.model.Product
import com.zoho.quartz.core.model.QuartzSession

import org.json.JSONException
import org.json.JSONObject

internal object ResponseParser {

    fun parseDepartmentInfo(workspaceLinkName: String, departmentLinkName: String, infoJson: String?): Product {
        if (infoJson == null) {
            throw QuartzException(ErrorCode.RESPONSE_ERROR)
        }

        try {
            val jsonObject = JSONObject(infoJson)
            // getString throws JSONException when the key is absent, which the catch converts; the
            // link names come from the caller, not the JSON.
            val workspaceRefId = jsonObject.getString("workspaceRefId")
            val departmentRefId = jsonObject.getString("departmentRefId")

            return Product(
                workspaceLinkName,
                departmentLinkName,
                workspaceRefId,
                departmentRefId
            )
        } catch (e: JSONException) {
            throw QuartzException(ErrorCode.RESPONSE_ERROR, "Unable to parse session info")
        }
    }

    @Throws(QuartzException::class)
    fun parseQuartSessionInfo(product: Product, sessionInfoJson: String?): QuartzSession {
        if (sessionInfoJson == null) {
            throw QuartzException(ErrorCode.RESPONSE_ERROR)
        }

        try {
            val jsonObject = JSONObject(sessionInfoJson)
            val recordingIdentifier = jsonObject.getString("recordingIdentifier")
            // getLong fails if startTime is missing or can't be read as a long, which also ends in
            // the catch.
            val startTime = jsonObject.getLong("startTime")

            return QuartzSession(product, recordingIdentifier, startTime)
        } catch (e: JSONException) {
            throw QuartzException(ErrorCode.RESPONSE_ERROR, "Unable to parse session info")
        }
    }
}
