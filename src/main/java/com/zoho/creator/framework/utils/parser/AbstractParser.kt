/*
 * Base class for response parsers, where the caller uses parse and subclasses supply
 * parseResponseInternal. A null or empty response is rejected before any parsing with a
 * ZCException of error type 2. A JSONException thrown by the subclass is turned into the same
 * error type, with the exception message in the resolution.
 */
package com.zoho.creator.framework.utils.parser

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.utils.ZOHOCreator
import org.json.JSONException

abstract class AbstractParser<T> {

    @Throws(ZCException::class)
    suspend fun parse(response: String?): T {
        if (response == null || response.isEmpty()) {
            throw ZCException(
                errorMessage = ZOHOCreator.getResourceString().getString("an_error_has_occured"),
                errorType = 2,
                resolution = "Res empty"
            )
        }
        // Only JSONException is caught here; any other exception from the subclass passes through
        // unchanged.
        try {
            return parseResponseInternal(response)
        } catch (e: JSONException) {
            throw ZCException(
                errorMessage = ZOHOCreator.getResourceString().getString("an_error_has_occured"),
                errorType = 2,
                resolution = "Error in parser: ${e.message}"
            )
        }
    }

    protected abstract suspend fun parseResponseInternal(json:String): T
}
