/*
 * Runs once per process. attachBaseContext prepares feature-module loading before anything else.
 * onCreate then sets up the framework in an order the later steps depend on. signOut ends the
 * user's session and serves both sign-out paths, AppMobileInterface and MobileUtil. The same
 * SETTINGS_PREFS file is read here for the server address and by MobileUtilNew for dark mode.
 */
package com.welvivan.microonda

import android.app.Application
import android.content.Context
import com.welvivan.microonda.dynamicfeature.DynamicFeatureModuleManager
import com.welvivan.microonda.stubs.StandInSignIn
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.dynamicfeature.FeatureModuleHelper
import com.zoho.quartz.Quartz
import com.zoho.quartz.core.model.QuartzClient
import com.zoho.quartz.core.model.UserInfo
import java.io.File

/**
 * Starts the app: hands the framework its context, the sign-in, the app's hooks and the server
 * setting, hands the issue reporter its helper, and applies the stored dark-mode choice.
 */
class ZCreatorApplication : Application() {

    /**
     * One sign-in object for the whole process, shared by the framework's oauthHelper and by
     * signOut.
     */
    private val signIn = StandInSignIn()

    /** The app's installer of on-demand feature modules. */
    val featureModuleHelper: FeatureModuleHelper
        get() = DynamicFeatureModuleManager.getInstance(this)

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Lets this context load code and resources of feature modules installed after launch.
        DynamicFeatureModuleManager.getInstance(this).installContext(this)
    }

    override fun onCreate() {
        super.onCreate()
        ZOHOCreator.applicationContext = this
        // A missing or empty stored address leaves the framework's baseUrl untouched.
        getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getString(KEY_SERVER_BASE_URL, null)
            ?.takeIf { it.isNotEmpty() }?.let { ZOHOCreator.baseUrl = it }
        // Both the base URL and the sign-in helper are set before the issue reporter is
        // initialised, because its AppQuartzClientHelper reads them.
        ZOHOCreator.oauthHelper = signIn
        ZOHOCreator.mobileInterface = AppMobileInterface(this)
        MobileUtilNew.applyStoredDarkModePreference(this)
        // Null when nobody is signed in or the user has no email; the reporter then starts without
        // user info.
        val email = ZOHOCreator.getCurrentUser()?.emailAddresses?.firstOrNull()
        Quartz.initialize(
            this,
            AppQuartzClientHelper(),
            QuartzClient(getString(R.string.app_quartz_workspace_link_name), getString(R.string.app_quartz_department_link_name)),
            email?.let { UserInfo(it) }
        )
    }

    /** Signs the user out: the token is revoked, the framework has no current user and the user's data is cleared. */
    fun signOut() {
        // Sign-in state goes first, then the cached default workspace, the app list and the stored
        // profile picture. File.delete just returns false if the picture is absent.
        signIn.signOut()
        ZOHOCreator.getWorkSpaceRepository().setDefaultWorkSpace(null)
        ZOHOCreator.getZCAppRepository().clearAppListCache()
        File(filesDir, ZOHOUser.PROFILE_PIC_FILE_NAME).delete()
    }

    companion object {
        /** Settings of this install; [KEY_SERVER_BASE_URL] points the app at its server. */
        const val SETTINGS_PREFS = "app_settings"
        /**
         * Read once in onCreate, so a changed value takes effect on the next process start.
         */
        const val KEY_SERVER_BASE_URL = "server_base_url"

        /** Code-signed builds hide the notification preferences. */
        @JvmStatic
        val isCodeSignedApp: Boolean
            get() = ZOHOCreator.buildConfiguration.isCodeSignedApp()
    }
}
