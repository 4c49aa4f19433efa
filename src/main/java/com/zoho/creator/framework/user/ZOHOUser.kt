/*
 * Carries the signed-in user's profile fields and reads a saved profile picture from the app's
 * private files folder.
 */
package com.zoho.creator.framework.user

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.zoho.creator.framework.utils.ZOHOCreator
import java.io.File

/** The signed-in user's profile. */
class ZOHOUser(
    val displayName: String?,
    val emailAddresses: List<String>?,
    val mobileNumber: String?,
    val userKnownUniqueId: String?
) {
    companion object {
        /** Name of the saved profile picture in the app's files folder. */
        const val PROFILE_PIC_FILE_NAME = "profile_pic.png"

        /** The saved profile picture, or null when none is saved. */
        @JvmStatic
        fun getProfilePicImage(): Bitmap? {
            // With no application context there is no folder to look in, so null is returned.
            val file = File(ZOHOCreator.applicationContext?.filesDir ?: return null, PROFILE_PIC_FILE_NAME)
            // decodeFile also yields null when the file exists but cannot be decoded as an image.
            return if (file.exists()) BitmapFactory.decodeFile(file.path) else null
        }
    }
}
