/*
 * The full URL is rebuilt on every read, dropping trailing slashes from the base before appending
 * the path.
 */
package com.zoho.creator.framework.api

import com.zoho.creator.framework.utils.ZOHOCreator

/** A server API: its path [zcApi], resolved on the base URL setting ([ZOHOCreator.baseUrl]) when called. */
class ZCURL(val zcApi: String) {
    val url: String
        get() = ZOHOCreator.baseUrl.trimEnd('/') + zcApi
}
