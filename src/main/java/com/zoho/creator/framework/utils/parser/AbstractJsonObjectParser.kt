package com.zoho.creator.framework.utils.parser

import org.json.JSONObject

/** A parser of replies that are one JSON object; text that is not one fails with JSONException. */
abstract class AbstractJsonObjectParser<T> : AbstractParser<T>() {
    override suspend fun parseResponseInternal(json: String): T = parseObject(JSONObject(json))

    abstract suspend fun parseObject(jsonObject: JSONObject): T
}
