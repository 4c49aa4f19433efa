/*
 * Framework exception carrying a kind code and a detail text; after setApiDetails it also names
 * the failing call's label and API path.
 */
package com.zoho.creator.framework.exception

/**
 * A framework failure. [errorType] tells its kind (1: framework not set up or user not signed in,
 * 2: empty or unreadable reply, 3: network failure,
 * 5: the server answered with an error code); [resolution] says what went wrong in detail.
 */
class ZCException(
    val errorMessage: String,
    val errorType: Int,
    val resolution: String
) : Exception(errorMessage) {

    /** Label of the API call that failed, set through [setApiDetails]. */
    var apiLabel: String? = null
        private set

    /** The API path of the call that failed, set through [setApiDetails]. */
    var zcApi: String? = null
        private set

    /**
     * Returns this so it can be chained inside a throw expression, as
     * ZCApplication.fetchUserApplications does.
     */
    fun setApiDetails(apiLabel: String, zcApi: String): ZCException {
        this.apiLabel = apiLabel
        this.zcApi = zcApi
        return this
    }
}
