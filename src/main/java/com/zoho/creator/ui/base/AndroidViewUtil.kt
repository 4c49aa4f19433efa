/*
 * Converts dp padding to pixels with ZCBaseUtil.dp2px and applies it as relative padding, so start
 * and end follow the layout direction.
 */
package com.zoho.creator.ui.base

import android.view.View

object AndroidViewUtil {
    /** Sets start/end padding to [horizontalDp] and top/bottom padding to [verticalDp]. */
    @JvmStatic
    fun setPaddingInDp(view: View, horizontalDp: Int, verticalDp: Int) {
        setPaddingInDp(view, horizontalDp.toFloat(), verticalDp.toFloat())
    }

    @JvmStatic
    fun setPaddingInDp(view: View, horizontalDp: Float, verticalDp: Float) {
        // dp2px rounds the scaled value, so 0.3 dp at density 2 gives 0.6, rounded to 1 px.
        val horizontal = ZCBaseUtil.dp2px(horizontalDp, view.context)
        val vertical = ZCBaseUtil.dp2px(verticalDp, view.context)
        view.setPaddingRelative(horizontal, vertical, horizontal, vertical)
    }
}
