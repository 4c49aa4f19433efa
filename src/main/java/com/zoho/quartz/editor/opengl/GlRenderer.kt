/*
 * Shows video frames through a filter renderer on a GLSurfaceView. On the GL thread, surface
 * creation builds a SurfaceTexture on the filter's video texture and hands it to the listener.
 * Each frame arrival sets a flag and asks for a redraw. The next draw latches the newest image and
 * its transform matrix, then draws. The flag is shared between the thread that delivers frames and
 * the GL thread.
 */
package com.zoho.quartz.editor.opengl

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.GLSurfaceView
import com.zoho.quartz.editor.effect.FilterRenderer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class GlRenderer(
    private val glSurfaceView: GLSurfaceView,
    context: Context,
) : FilterRenderer(context), GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    private var listener: SurfaceBufferListener? = null
    private lateinit var surfaceTexture: SurfaceTexture
    /**
     * Set when a frame arrives and cleared once that frame is latched; onSurfaceCreated and
     * onDrawFrame change it under the renderer's lock.
     */
    private var isSurfaceUpdateRequired : Boolean = false

    fun setListener(listener: SurfaceBufferListener?) {
        this.listener = listener
    }

    override fun onSurfaceCreated(gl10: GL10, eglConfig: EGLConfig) {
        initialize()
        val previous = getCurrentSurfaceTexture()
        // Rebuilt each time onSurfaceCreated runs, so it is always bound to videoTexture[0] of the
        // current context.
        surfaceTexture = SurfaceTexture(videoTexture[0])
        surfaceTexture.setOnFrameAvailableListener(this)
        listener?.onSurfaceBufferCreated(surfaceTexture)
        // A texture from a lost context is released on the main thread, after the listener has
        // moved the player to the new one there.
        previous?.let { glSurfaceView.post(it::release) }
        // A frame signalled for the old texture is dropped; the new texture sets the flag on its
        // own first frame.
        synchronized(this) { isSurfaceUpdateRequired = false }
    }

    override fun onSurfaceChanged(gl10: GL10, width: Int, height: Int) {
        setSize(width, height)
    }

    override fun onDrawFrame(gl10: GL10) {
        // Read without the lock first, so draws with no new image skip synchronisation;
        // updateTexImage runs here because it must run on the GL thread that owns the context.
        if(isSurfaceUpdateRequired) {
            synchronized(this) {
                isSurfaceUpdateRequired = false
                surfaceTexture.updateTexImage()
                surfaceTexture.getTransformMatrix(videoTextureMatrix)
            }
        }
        // Also drawn when no new image arrived, for example after requestRender or a size change.
        drawVideoFrame()
    }

    override fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {
        // With RENDERMODE_WHEN_DIRTY the view draws only after requestRender.
        isSurfaceUpdateRequired = true
        glSurfaceView.requestRender()
    }

    override fun requestRender() {
        glSurfaceView.requestRender()
    }


    fun getCurrentSurfaceTexture() : SurfaceTexture? {
            // Null until the first onSurfaceCreated.
            return if(::surfaceTexture.isInitialized) surfaceTexture else null
        }

    fun interface SurfaceBufferListener {
        fun onSurfaceBufferCreated(surfaceTexture: SurfaceTexture)
    }
}
