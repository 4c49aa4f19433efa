/*
 * Reads a status-style JSON response and returns a Boolean. A response code other than 3000 throws
 * a ZCException of error type 5. That exception carries the server's message, or a fallback
 * resource string when the message is absent.
 */
package com.zoho.creator.framework.utils.parser.common

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.utils.JSONParserNew
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.parser.AbstractJsonObjectParser
import org.json.JSONObject

class StatusSuccessMessageParser : AbstractJsonObjectParser<Boolean>() {
    override suspend fun parseObject(jsonObject: JSONObject): Boolean {
        val code = JSONParserNew.parseCodeInResponse(jsonObject)
        if(code != 3000){
            val errorMessage = jsonObject.optString("message", ZOHOCreator.getResourceString().getString("an_error_has_occured"))
            throw ZCException(
                errorMessage = errorMessage,
                errorType = 5,
                resolution = "Error code: $code"
            )
        }
        // A 3000 response whose status is missing or differs from "success" returns false instead
        // of throwing.
        return jsonObject.optString("status") == "success"
    }
}
