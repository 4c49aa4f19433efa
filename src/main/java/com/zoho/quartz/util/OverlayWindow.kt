/*
 * Adds the view to WindowManager and removes it again, using layout params of its own. isShown
 * guards both calls, so repeated show or dismiss calls do nothing. Dragging moves the window: the
 * x and y of the params change by how far the finger has moved from where it went down, measured
 * in raw screen coordinates.
 */
package com.zoho.quartz.util

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

/**
 * Shows [view] floating above other apps (needs the overlay permission). It starts at the top end
 * of the screen and can be dragged.
 */
class OverlayWindow(context: Context, private val view: View) {

    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var isShown = false

    @Suppress("DEPRECATION")
    private val layoutParams = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT
    ).apply {
        gravity = Gravity.TOP or Gravity.START
        // x starts at the full screen width and y 80 dp from the top.
        x = context.resources.displayMetrics.widthPixels
        y = QuartzUtil.dpToPx(80, context)
    }

    init {
        enableDragging()
    }

    fun show() {
        if (isShown) return
        windowManager.addView(view, layoutParams)
        isShown = true
    }

    fun dismiss() {
        if (!isShown) return
        windowManager.removeView(view)
        isShown = false
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun enableDragging() {
        var startX = 0
        var startY = 0
        var touchX = 0f
        var touchY = 0f
        // Listens on the root only; a drag that starts on a child button stays a click.
        view.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = layoutParams.x
                    startY = layoutParams.y
                    // Raw coordinates are on the screen, not the view, so they stay steady while
                    // the window moves under the finger.
                    touchX = event.rawX
                    touchY = event.rawY
                    // Returning true on down is what makes the later move events reach this
                    // listener.
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // If the window is at x 500 on down and the finger moves from rawX 600 to 650,
                    // x becomes 550.
                    layoutParams.x = startX + (event.rawX - touchX).toInt()
                    layoutParams.y = startY + (event.rawY - touchY).toInt()
                    // updateViewLayout fails for a view that is not attached, so a move while
                    // hidden only changes the params.
                    if (isShown) windowManager.updateViewLayout(view, layoutParams)
                    true
                }
                else -> false
            }
        }
    }
}
