package com.zoho.creator.framework.interfaces

import com.zoho.creator.framework.exception.ZCException
import kotlinx.coroutines.runBlocking

interface ZCOauthHelper {

    /**
     * Blocks the calling thread with runBlocking until getAccessToken returns, so it should not be
     * called from the main thread.
     */
    @Throws(ZCException::class)
    fun getAccessTokenSync(): String {
        return runBlocking { getAccessToken() }
    }

    @Throws(ZCException::class)
    suspend fun getAccessToken(): String

    /**
     * Used to check whether the user is signed or not.
     */
    val isUserSignedIn : Boolean

    /**
     * Used to check whether the logged user has logged in, using valid account or not.
     * If the user has the valid account then it will return @true
     * Otherwise it will log out the current user and return @false
     */
    fun checkAndLogout() : Boolean

    fun getTransformedUrl(str : String): String

    /**
     * Used to check whether the token is enhanced to provide additional
     * scopes or not.
     * This will return @true if enhance token flow needs to be done
     * This will return @false if the token already contains needed scope
     */
    fun isEnhanceTokenNeeded(scopes : String) : Boolean

    /**
     * Used to perform the incremental oauth
     *
     * @param scope required scopes
     */
    fun enhanceToken(tokenHelper : ZCOAuthTokenHelper, scope : String)


    /**
     * Callbacks for enhanceToken: onTokenFetchInitiated comes before the call, then either
     * onTokenFetchComplete or onTokenFetchFailed.
     */
    interface ZCOAuthTokenHelper{
        /**
         * This method will be getting called before the enhance token call
         */
        fun onTokenFetchInitiated()

        /**
         * This method will be getting called after the enhance token call
         */
        fun onTokenFetchComplete()

        /**
         * This method will be getting called whenever failed to perform enhance token
         */
        fun onTokenFetchFailed(errorCode : OAuthErrorCode)
    }

    /**
     * Here the known error code and the description are provided.
     */
    enum class OAuthErrorCode (var iamErrorCode : String){
        /**
         * Each constant carries a readable description in iamErrorCode; the property is a var, so
         * assigning it changes the shared constant everywhere.
         */
        NETWORK_ERROR("Network error"),
        NOT_HANDLED("Not handled"),
        USER_CANCELLED("User cancelled"),
        SCOPE_ALREADY_ENHANCED("Scope already enhanced"),
        ACCESS_DENIED("Access Denied"),
        INVALID_TOKEN("Invalid token"),
        NETWORK_ON_MAIN_THREAD("Network on main thread")
    }
}
