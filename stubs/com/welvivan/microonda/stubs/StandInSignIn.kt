// STAND-IN for the sign-in (OAuth) service: reports a signed-in user and hands out an access token
// that StandInServer accepts; sign-out revokes the token and clears the user.
package com.welvivan.microonda.stubs

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.interfaces.ZCOauthHelper
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZOHOCreator
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class StandInSignIn : ZCOauthHelper {
    private var token: String? = null

    init {
        // The service keeps a signed-in session: the app starts with this user until it signs out.
        signIn(ZOHOUser("Sam Rivera", listOf("sam.rivera@example.com"), "+1 555 0100", "stand-in-user-1"))
    }

    override val isUserSignedIn: Boolean
        get() = token != null

    /** Signs [user] in: the framework reports it as the current user and requests carry its token. */
    fun signIn(user: ZOHOUser) {
        signOut()
        val newToken = UUID.randomUUID().toString()
        issuedTokens[newToken] = user.userKnownUniqueId ?: newToken
        token = newToken
        ZOHOCreator.setCurrentUser(user)
    }

    fun signOut() {
        token?.let { issuedTokens.remove(it) }
        token = null
        ZOHOCreator.setCurrentUser(null)
    }

    override suspend fun getAccessToken(): String =
        token ?: throw ZCException("User not signed in", 1, "Sign in again")

    override fun checkAndLogout(): Boolean {
        if (!isUserSignedIn) signOut()
        return isUserSignedIn
    }

    override fun getTransformedUrl(str: String): String = str

    override fun isEnhanceTokenNeeded(scopes: String): Boolean = false

    override fun enhanceToken(tokenHelper: ZCOauthHelper.ZCOAuthTokenHelper, scope: String) {
        tokenHelper.onTokenFetchInitiated()
        if (isUserSignedIn) tokenHelper.onTokenFetchComplete()
        else tokenHelper.onTokenFetchFailed(ZCOauthHelper.OAuthErrorCode.INVALID_TOKEN)
    }

    companion object {
        private val issuedTokens = ConcurrentHashMap<String, String>()

        /** The user id a live token was issued to, or null for an unknown or revoked token. */
        fun userIdForToken(token: String): String? = issuedTokens[token]
    }
}
