package com.zoho.quartz.core.interfaces

import com.zoho.quartz.editor.model.OverlayMediaClip
import java.io.InputStream

/** Supplies the recording, recorded audio and each overlay drawn as an image for the upload. */
interface TimelineMediaProvider : FileInputStreamProvider {
    fun getOverlayAsImage(overlayMediaClip: OverlayMediaClip, fileName: String): InputStream?
}
