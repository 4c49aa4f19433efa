/*
 * Wraps the Play split-install API so callers can check whether an on-demand feature module is
 * present, request its download, and let contexts and activities load its code. getInstance caches
 * one instance built on the application context, and the split-install manager is created lazily
 * on first use. An install maps the FeatureModule to a split name read from string resources and
 * reports Installed at once if that split is already present. Otherwise it registers a state
 * listener for that request before starting the install, then turns session statuses into
 * FeatureModuleState callbacks. installContext and installActivity pass straight through to
 * SplitCompat.
 */
package com.welvivan.microonda.dynamicfeature

import android.annotation.SuppressLint
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.google.android.play.core.splitcompat.SplitCompat
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallException
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.android.play.core.splitinstall.SplitInstallSessionState
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import com.welvivan.microonda.R
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.dynamicfeature.FeatureModule
import com.zoho.creator.ui.base.dynamicfeature.FeatureModuleHelper
import com.zoho.creator.ui.base.dynamicfeature.FeatureModuleInstallError
import com.zoho.creator.ui.base.dynamicfeature.FeatureModuleInstallStateListener
import com.zoho.creator.ui.base.dynamicfeature.FeatureModuleState

class DynamicFeatureModuleManager private constructor(private val context: Context) :
    FeatureModuleHelper {

    companion object {
        /**
         * The lint warning is about a Context held in a static field; only the application context
         * is stored whenever one exists.
         */
        @SuppressLint("StaticFieldLeak")
        private var moduleManager: DynamicFeatureModuleManager? = null

        /**
         * Once an instance is cached, the context passed on later calls is ignored.
         */
        fun getInstance(context: Context): DynamicFeatureModuleManager {
            return moduleManager ?: run {
                // The application context keeps the cached instance from holding on to an
                // activity; the passed context is used only if applicationContext is null.
                val applicationContext = context.applicationContext ?: context
                DynamicFeatureModuleManager(applicationContext).also {
                    moduleManager = it
                }
            }
        }
    }

    /**
     * Lazy, so nothing is created until the first install request or installed check.
     */
    private val splitInstallManager by lazy { SplitInstallManagerFactory.create(context) }

    /**
     * Each call builds its own listener, which captures this module and this caller's listener, so
     * concurrent requests for different modules report separately.
     */
    private fun installModule(
        module: FeatureModule,
        listener: FeatureModuleInstallStateListener?
    ) {
        val moduleSplitName = getModuleSplitName(module)

        // Skip installing the module if already installed
        if (isModuleInstalled(moduleSplitName)) {
            listener?.onFeatureModuleStateUpdated(module, FeatureModuleState.Installed)
            return
        }

        // A request for exactly one split, named as in the build.
        val request = SplitInstallRequest.newBuilder().addModule(moduleSplitName).build()

        val stateListener = object : SplitInstallStateUpdatedListener { override fun onStateUpdate(state: SplitInstallSessionState) {
            // The manager tells every listener of every session: only this module's are reported.
            if (!state.moduleNames().contains(moduleSplitName)) return
            // Any other status, such as pending or waiting for user confirmation, gives no
            // callback and leaves the listener registered.
            when (state.status()) {
                // Byte counts arrive as Long and are passed as total first, then downloaded.
                SplitInstallSessionStatus.DOWNLOADING -> {
                    listener?.onFeatureModuleStateUpdated(
                        module,
                        FeatureModuleState.Downloading(
                            state.totalBytesToDownload().toInt(),
                            state.bytesDownloaded().toInt()
                        )
                    )
                }
                SplitInstallSessionStatus.INSTALLING -> {
                    listener?.onFeatureModuleStateUpdated(
                        module,
                        FeatureModuleState.Installing(
                            state.totalBytesToDownload().toInt(),
                            state.bytesDownloaded().toInt()
                        )
                    )
                }
                SplitInstallSessionStatus.INSTALLED -> {
                    // A finished request stops listening, so a later request is not reported twice.
                    splitInstallManager.unregisterListener(this)
                    listener?.onFeatureModuleStateUpdated(module, FeatureModuleState.Installed)
                }

                // Both cancel and failure end listening and report InstallError. A network error
                // gets the no-network message; any other code is logged as a non-fatal exception
                // and gets a generic message.
                SplitInstallSessionStatus.CANCELED,
                SplitInstallSessionStatus.FAILED -> {
                    splitInstallManager.unregisterListener(this)
                    // Diagnostic text such as "module:<split name>; splitInstallErrorCode:<code>",
                    // kept apart from the user-facing message.
                    val splitErrorMessage =
                        "module:${getModuleSplitName(module)}; splitInstallErrorCode:${state.errorCode()}"
                    val errorMessage = if (state.errorCode() == SplitInstallErrorCode.NETWORK_ERROR) {
                        context.getString(R.string.commonerror_nonetwork)
                    } else {
                        ZOHOCreator.addJAnalyticsNonFatelException(
                            "Error occurred while downloading dynamic feature $splitErrorMessage",
                            RuntimeException()
                        )
                        context.getString(R.string.commonerror_erroroccured)
                    }
                    // The user-facing message comes first and the diagnostic string second; no
                    // cause is attached.
                    val error = FeatureModuleInstallError(errorMessage, splitErrorMessage, null)
                    listener?.onFeatureModuleStateUpdated(
                        module,
                        FeatureModuleState.InstallError(error)
                    )
                }
            }
        } }
        splitInstallManager.registerListener(stateListener)
        // Started only after the listener is registered, so the earliest status updates are not
        // missed. A request refused at once (e.g. a module the store lacks) starts no session: its
        // failure is reported as a failed state.
        splitInstallManager.startInstall(request).addOnFailureListener { e ->
            val errorCode = (e as? SplitInstallException)?.errorCode ?: SplitInstallErrorCode.INTERNAL_ERROR
            // A built state with session id 0, zero bytes and this split's name passes the module
            // filter and reaches the FAILED branch, which also unregisters the listener.
            stateListener.onStateUpdate(
                SplitInstallSessionState.create(0, SplitInstallSessionStatus.FAILED, errorCode, 0, 0, listOf(moduleSplitName), emptyList())
            )
        }
    }

    /**
     * The when has no else branch, so each new FeatureModule value needs a split name here, and
     * that string resource must match the split's name in the build.
     */
    private fun getModuleSplitName(module: FeatureModule): String {
        return when (module) {
            FeatureModule.MAP -> context.resources.getString(R.string.dynamicfeature_map_title)
            FeatureModule.AR -> context.resources.getString(R.string.dynamicfeature_ar_title)
        }
    }

    /**
     * Compares against the set of split names the manager reports as installed.
     */
    private fun isModuleInstalled(module: String): Boolean {
        return splitInstallManager.installedModules.contains(module)
    }

    override fun isModuleInstalled(module: FeatureModule): Boolean {
        return isModuleInstalled(getModuleSplitName(module))
    }

    override fun installFeatureModule(
        module: FeatureModule,
        listener: FeatureModuleInstallStateListener?
    ) {
        // A null listener still starts the install; progress and errors are then not reported.
        installModule(module, listener)
    }

    override fun installContext(context: Context): Boolean {
        // Lets this context reach the code and resources of splits installed after the app
        // started; the result is returned unchanged.
        return SplitCompat.install(context)
    }

    override fun installActivity(activity: AppCompatActivity): Boolean {
        // Same as installContext, for an activity.
        return SplitCompat.installActivity(activity)
    }
}
