/*
 * Shared base for session screens: onStart and onStop register and unregister a default-network
 * callback, and each report is moved to the main thread and compared with the last known state
 * before subclasses hear of it.
 */
package com.welvivan.microonda.zcmodelsession

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseActivity

/**
 * Base of the screens that work in the signed-in user's session. Without a signed-in user the
 * screen closes, except the feedback form (IS_FEEDBACK_FORM), which also serves sign-in errors.
 * Connectivity changes are reported through [onToggleOfflineAndOnlineMode].
 */
abstract class DashboardContainerActivity : ZCBaseActivity() {

    /** The application this screen works in; null outside an application. */
    var zcApplication: ZCApplication? = null
        protected set

    /**
     * Null until the first report; it is not reset in onStop, so after a restart the first report
     * is compared with the state from before the stop.
     */
    private var isOnline: Boolean? = null

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = postConnectivity(true)
        override fun onLost(network: Network) = postConnectivity(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!intent.getBooleanExtra("IS_FEEDBACK_FORM", false) && ZOHOCreator.getCurrentUser() == null) {
            // finish() does not end onCreate, so a subclass's onCreate still runs after super
            // returns, with isFinishing true.
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        connectivityManager()?.registerDefaultNetworkCallback(networkCallback)
    }

    override fun onStop() {
        // Pairs with onStart: unregistering a callback that is not registered throws
        // IllegalArgumentException.
        connectivityManager()?.unregisterNetworkCallback(networkCallback)
        super.onStop()
    }

    private fun connectivityManager() = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    private fun postConnectivity(online: Boolean) {
        // Network callbacks do not arrive on the main thread; isOnline is read and written only
        // inside this block.
        runOnUiThread {
            // The first report only records the state; later ones are changes.
            val previous = isOnline
            isOnline = online
            // For example, true then false calls onToggleOfflineAndOnlineMode(true, false); a
            // second false calls nothing.
            if (previous != null && previous != online) {
                onToggleOfflineAndOnlineMode(!online, online)
            }
        }
    }

    /** Called on the main thread when the device goes offline or comes back online. */
    open fun onToggleOfflineAndOnlineMode(isOffline: Boolean, isOnline: Boolean) {}
}
