package com.zoho.quartz.editor.effect

import android.content.Context
import android.opengl.GLES20
import android.opengl.Matrix

/**
 * STAND-IN for the editor's GL filter pipeline (a renderer, which is not rebuilt here): it hands out
 * the video texture the player's frames go to and clears the view on each frame; it draws no video
 * and applies no filter. Masks are drawn by their overlay widgets and rendered for real on the server.
 */
abstract class FilterRenderer(protected val context: Context) {
    val videoTexture = IntArray(1)
    val videoTextureMatrix = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

    /** Creates the video texture; runs on the GL thread. */
    fun initialize() {
        GLES20.glGenTextures(1, videoTexture, 0)
    }

    fun setSize(width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
    }

    fun drawVideoFrame() {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    }

    /** Asks for one more frame to be drawn. */
    abstract fun requestRender()
}
