package com.zoho.quartz.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.util.TypedValue
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.zoho.quartz.R
import com.zoho.quartz.core.exception.ErrorCode
import com.zoho.quartz.core.model.Status
import com.zoho.quartz.ui.QuartzActivity
import java.io.File

/**
 * Utility and helper functions used throughout the Quartz.
 *
 */
internal object QuartzUtil {

    /**
     * Whether debug mode is enabled
     */
    private val isDebugMode = false

    /**
     * @return The debug mode value
     */
    fun isDebugMode(): Boolean {
        return isDebugMode
    }

    /**
     * Converts dp to px
     *
     * @param dp The [Int] value of dp to be converted to px
     * @param context Context
     * @return The [Int] `dp` converted to px
     */
    fun dpToPx(dp: Int, context: Context): Int {
        // applyDimension multiplies by display density and toInt() truncates: 10 dp at density
        // 2.625 is 26.25 px, returned as 26.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            context.resources.displayMetrics
        ).toInt()
    }

    /**
     * Converts dp to px
     *
     * @param dp The [Float] value of dp to be converted to px
     * @param context Context
     * @return The [Int] `dp` converted to px
     */
    fun dpToPx(dp: Float, context: Context): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.resources.displayMetrics
        ).toInt()
    }

    /**
     * Converts dp to px
     *
     * @param dp The [Float] value of dp to be converted to px
     * @param context Context
     * @return The [Float] `dp` converted to px
     */
    fun dpToPxFloat(dp: Float, context: Context): Float {
        // Keeps the fraction: 10 dp at density 2.625 gives 26.25f.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.resources.displayMetrics
        )
    }

    /**
     * @return True if multiple audio recording is allowed
     */
    fun isMultipleAudioRecordingAllowed() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /**
     * Returns the cache directory where the session files will be stored
     */
    fun getQuartzCacheDir(context: Context): File {
        // Lives under filesDir, which the system does not clear on low storage the way it clears
        // cacheDir, so files here stay until deleted.
        val quartzCacheDir = File(context.filesDir, "Quartz")
        if (!quartzCacheDir.exists()) {
            // mkdir creates only this one level, and its result is not checked, so the returned
            // File can name a directory that does not exist.
            quartzCacheDir.mkdir()
        }
        return quartzCacheDir
    }

    /**
     * cornerRadius is in px and has no effect on an OVAL shape.
     */
    fun getGradientDrawable(
        color: Int, shape: Int, cornerRadius: Int = 0
    ): GradientDrawable {
        return GradientDrawable().apply {
            this.shape = shape
            this.cornerRadius = cornerRadius.toFloat()
            this.setColor(color)
            this.mutate()
        }
    }

    /**
     * Returns a ripple drawable over the given content, optionally bounded by a circle mask.
     */
    fun getCircleSelector(
        ripple: Int, withMask: Boolean, content: Drawable?
    ): Drawable {
        // A ripple mask only limits where the ripple draws, so any opaque color works. With no
        // mask the ripple is clipped to the content, and with no content as well it is unbounded.
        val mask = if (withMask) getGradientDrawable(
            Color.WHITE, GradientDrawable.OVAL
        ) else null
        return RippleDrawable(
            ColorStateList.valueOf(ripple), content, mask
        )
    }

    /**
     * Returns a ripple drawable over the given content, optionally bounded by a rounded rect mask.
     */
    fun getRoundedSelector(
        ripple: Int, cornerRadius: Int, withMask: Boolean, content: Drawable?
    ): Drawable {
        val mask = if (withMask) getGradientDrawable(
            Color.WHITE, GradientDrawable.RECTANGLE, cornerRadius
        ) else null
        return RippleDrawable(
            ColorStateList.valueOf(ripple), content, mask
        )
    }

    /**
     * Shows an alert dialog
     *
     * @param context           The context on which the alert has to be shown
     * @param message           The message to be shown on the alert
     * @param title             The title to be shown on the alert
     * @param positiveButtonLabel The positive button label
     */
    fun showAlert(
        context: Context, message: String, title: String? = null,
        positiveButtonLabel: String? = null
    ): AlertDialog {
        val alertDialogBuilder = AlertDialog.Builder(context)
        // A blank title is skipped so the dialog shows no empty title area.
        if (!title.isNullOrBlank()) {
            alertDialogBuilder.setTitle(title)
        }
        alertDialogBuilder.setMessage(message)
        val positiveButtonLabelValue = positiveButtonLabel
            ?: context.getString(R.string.qz_label_ok)
        alertDialogBuilder.setPositiveButton(
            positiveButtonLabelValue
        ) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        // show() builds and displays the dialog. It is returned so the caller can dismiss it or
        // reach its buttons.
        return alertDialogBuilder.show()
    }

    /**
     * Shows a two-button alert dialog
     *
     * @param context           The context on which the alert has to be shown
     * @param message           The message to be shown on the alert
     * @param title             The title to be shown on the alert
     * @param positiveButtonLabel The positive button label
     * @param negativeButtonLabel The negative button label
     */
    fun showTwoButtonAlert(
        context: Context, message: String, positiveButtonLabel: String,
        negativeButtonLabel: String? = null, title: String? = null
    ): AlertDialog {
        val alertDialogBuilder = AlertDialog.Builder(context)
        if (!title.isNullOrBlank()) {
            alertDialogBuilder.setTitle(title)
        }
        alertDialogBuilder.setMessage(message)
        // With a null listener a click only dismisses the dialog. An action has to be set on the
        // returned dialog's positive button.
        alertDialogBuilder.setPositiveButton(positiveButtonLabel, null)
        val negativeButtonLabelValue = negativeButtonLabel
            ?: context.getString(R.string.qz_label_cancel)
        alertDialogBuilder.setNegativeButton(
            negativeButtonLabelValue
        ) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        return alertDialogBuilder.show()
    }

    /**
     * Checks if a color is near to white by measuring the intensity of each color channel
     *
     * @param color Int value of color
     * @param threshold - The threshold value between 0 to 255 based on which the color is measured
     * @return boolean value represents whether the color is near white or not
     */
    fun isColorNearWhite(color: Int, threshold: Int = 225): Boolean {
        // Strict comparison, alpha ignored: 0xFFE2E2E2 (226 per channel) is near white at the
        // default 225, but 0xFFE1E1E1 (225) is not.
        return (Color.red(color) > threshold) && (Color.green(color) > threshold)
                && (Color.blue(color) > threshold)
    }

    /**
     * Checks if a color is near to black by measuring the intensity of each color channel
     *
     * @param color Int value of color
     * @param threshold - The threshold value between 0 to 255 based on which the color is measured
     * @return boolean value represents whether the color is near black or not
     */
    fun isColorNearBlack(color: Int, threshold: Int = 30): Boolean {
        // Strict comparison, alpha ignored: 29 per channel counts as near black at the default 30,
        // and 30 does not.
        return (Color.red(color) < threshold) && (Color.green(color) < threshold)
                && (Color.blue(color) < threshold)
    }

    /**
     * Navigates to [QuartzActivity]
     *
     * @param context  Context instance
     * @param filePath Path of the recording file passed to the activity
     */
    fun navigateToQuartzActivity(context: Context, filePath: String?) {
        val intent = Intent(context, QuartzActivity::class.java)
        // The recorder opens the form from the application context, which needs a task of its own.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A null filePath still puts the key, with a null value.
        intent.putExtra("Recording file path", filePath)
        // If QuartzActivity is already on top, that instance gets the intent through onNewIntent
        // instead of a new instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        context.startActivity(intent)
    }

    /**
     * Shows the default error UI
     *
     * @param context The context to build the UI with
     * @param errorStatus The [Status.Error] to be handled
     * @param showAsDialog Whether a generic error is shown as a dialog instead of a toast
     */
    fun showDefaultErrorUi(
        context: Context, errorStatus: Status.Error,
        showAsDialog: Boolean
    ) {
        // Network errors always show a toast, whatever showAsDialog says.
        if (errorStatus.exception.errorCode == ErrorCode.NETWORK_ERROR) {
            Toast.makeText(
                context,
                context.resources.getString(R.string.qz_error_network_error),
                Toast.LENGTH_LONG
            ).show()
        } else {
            if (showAsDialog) {
                val errorText =
                    context.resources.getString(R.string.qz_error_an_error_occurred)
                showAlert(context, errorText)
            } else {
                Toast.makeText(
                    context,
                    context.resources.getString(R.string.qz_error_an_error_occurred),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Sets alpha to color
     *
     * @param color  Indicates the color value as [Int]
     * @param alpha  Indicates the alpha value for color as [Float]
     */
    fun setAlphaToColor(color: Int, alpha: Float): Int {
        // alpha is expected in 0..1, and the color's own alpha is replaced. 0.5f gives (0.5 *
        // 255).toInt() = 127.
        return Color.argb(
            (alpha * 255).toInt(),
            Color.red(color),
            Color.green(color),
            Color.blue(color)
        )
    }
}
