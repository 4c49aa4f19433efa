/*
 * A GL surface view that owns a GlRenderer and uses an OpenGL ES 2 context kept across pauses. It
 * redraws only on request, so frames appear when the renderer asks for them.
 */
package com.zoho.quartz.editor.opengl

import android.content.Context
import android.opengl.GLSurfaceView
import android.util.AttributeSet

class PlayerSurfaceView(context: Context, attributeSet: AttributeSet?) :
    GLSurfaceView(context, attributeSet) {
    val  renderer = GlRenderer(this, context)

    init {
        preserveEGLContextOnPause = true
        setEGLContextClientVersion(2)
        setRenderer(renderer)
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    fun setSurfaceBufferListener(surfaceBufferListener: GlRenderer.SurfaceBufferListener) {
        renderer.setListener(surfaceBufferListener)
    }

}
