/*
 * Offers small helpers for reading common fields of a server reply's JSON object.
 */
package com.zoho.creator.framework.utils

import org.json.JSONException
import org.json.JSONObject

/**
 * parseBooleanIfKeyFound also accepts the strings "true" and "false"; {"a":"yes"} throws for "a",
 * and a missing key gives null.
 */
object JSONParserNew {
    /** The reply's "code" (3000 is success); -1 when the reply carries none. */
    fun parseCodeInResponse(jsonObject: JSONObject): Int = jsonObject.optInt("code", -1)

    /** The boolean under [key], or null when the key is absent; a non-boolean value throws. */
    @Throws(JSONException::class)
    fun parseBooleanIfKeyFound(jsonObject: JSONObject, key: String): Boolean? =
        if (jsonObject.has(key)) jsonObject.getBoolean(key) else null
}
