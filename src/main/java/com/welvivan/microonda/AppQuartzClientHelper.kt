/*
 * Lets the issue reporter rewrite its request URLs and ask for runtime permissions.
 * ZCreatorApplication hands one instance to Quartz.initialize at start.
 */
package com.welvivan.microonda

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.quartz.core.interfaces.PermissionResultListener
import com.zoho.quartz.core.interfaces.QuartzClientHelper
import java.net.URL

/** The app's side of the issue reporter: its server address and permission prompts. */
class AppQuartzClientHelper : QuartzClientHelper {

    /** The reporter's URL on the app's server setting, or as the sign-in maps it when none is set. */
    override fun transformUrl(url: String): String {
        val base = ZOHOCreator.baseUrl
        if (base.isEmpty()) {
            return ZOHOCreator.oauthHelper?.getTransformedUrl(url) ?: url
        }
        // Keeps only the path and query of the incoming URL and puts them on the configured base:
        // base "B/" and a url whose file part is "/api/x?y=1" give "B/api/x?y=1". A malformed url
        // throws MalformedURLException.
        return base.trimEnd('/') + URL(url).file
    }

    /** The answer reaches the listener through the activity's onRequestPermissionsResult. */
    override fun requestPermissions(activity: AppCompatActivity, permissions: Array<String>, listener: PermissionResultListener) {
        // The request code is fixed, so the activity's result callback must recognise 4100.
        ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE)
    }

    private companion object {
        const val PERMISSION_REQUEST_CODE = 4100
    }
}
