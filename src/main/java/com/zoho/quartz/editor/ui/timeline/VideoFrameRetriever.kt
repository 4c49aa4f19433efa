/*
 * Supplies scaled thumbnail bitmaps of one video file for the timeline, decoding frames in the
 * background and caching them by timestamp. Call setDataSource first, then
 * setDestinationFrameSize, which throws without a data source and derives the decode size from the
 * video's metadata. Call release when done. getFrameAtTime answers from the cache immediately, or
 * returns null and launches a decode on the IO dispatcher. The decoded bitmap is cached and
 * delivered to the callback on the main thread. Timestamps being decoded are remembered so a
 * repeated request does not start a second decode.
 */
package com.zoho.quartz.editor.ui.timeline

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.util.Size
import com.zoho.quartz.util.LruBitmapCache
import com.zoho.quartz.util.MediaUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoFrameRetriever(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
) : VideoFrameProvider {

    /**
     * Keyed by frame time in microseconds with a limit of 8 * 1024 * 1024, and built only on first
     * access.
     */
    private val cache by lazy {
        LruBitmapCache<Long>(8 * 1024 * 1024)
    }
    private var metadataRetriever: MediaMetadataRetriever? = null
    private var pendingFrameTimesUs: ArrayList<Long> = arrayListOf()

    fun setDataSource(filePath: String) {
        metadataRetriever = MediaUtil.crateMediaMetaDataRetriever(context, filePath)
    }

    private var destinationFrameSize: Size = Size(0, 0)
    fun setDestinationFrameSize(frameWidth: Int, frameHeight: Int) {
        if (metadataRetriever == null) throw IllegalStateException("Data source not configured in videoFrameRetriever")
        destinationFrameSize = Size(frameWidth, frameHeight)

        // Metadata comes back as strings. If either value is missing, width and height keep their
        // previous values.
        val inputWidth =
            metadataRetriever?.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
        val inputHeight =
            metadataRetriever?.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)

        if (inputWidth != null && inputHeight != null) {
            val videoWidth = inputWidth.toFloat()
            val videoHeight = inputHeight.toFloat()

            // Scale so that the video covers the destination frame
            val scale =
                if (videoWidth * frameHeight.toFloat() > videoHeight * frameWidth.toFloat())
                    frameHeight.toFloat() / videoHeight
                else
                    frameWidth.toFloat() / videoWidth

            // Example: a 1920x1080 video into a 72x72 frame takes scale 72/1080, giving a 128x72
            // decode size that covers the frame.
            width = (videoWidth * scale).toInt()
            height = (videoHeight * scale).toInt()

        }
    }

    override fun getDestinationFrameSize(): Size {
        return destinationFrameSize
    }

    /**
     * Decode size used by getFrameAtTime, 72x72 until setDestinationFrameSize computes one from
     * metadata.
     */
    internal var width = 72
    internal var height = 72

    override fun getFrameAtTime(timeUs: Long, callback:VideoFrameReceivedCallback): Bitmap? {
        val frameAtTimeInCache = cache[timeUs]
        if (frameAtTimeInCache != null) {
            return frameAtTimeInCache
        }

        // A decode for this time is already running, so only the callback given with the first
        // request will be notified.
        if (pendingFrameTimesUs.contains(timeUs)) {
            return null
        }

        coroutineScope.launch {
            pendingFrameTimesUs.add(timeUs)
            val frame = withContext(Dispatchers.IO) {
                // API 27+ lets the retriever decode straight to the target size at the closest
                // sync frame. Older versions decode full size, then scale without filtering.
                if (Build.VERSION.SDK_INT >= 27) {
                    metadataRetriever?.getScaledFrameAtTime(
                        timeUs,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                        width,
                        height
                    )
                } else {
                    metadataRetriever?.getFrameAtTime(timeUs)?.let { bitmap ->
                        Bitmap.createScaledBitmap(bitmap, width, height, false)
                    }
                }
            }

            // Cleared whether or not decoding succeeded, so a failed time can be requested again.
            pendingFrameTimesUs.remove(timeUs)
            if (frame != null) {
                cache.put(timeUs, frame)

                // Delivered on the main dispatcher because the callback drives UI updates.
                coroutineScope.launch(Dispatchers.Main) {
                    callback.onVideoFrameReceived(timeUs, frame)
                }
            }
        }

        return null
    }

    fun release() {
        // close() is used from API 29 and release() on older versions.
        if (Build.VERSION.SDK_INT >= 29) {
            metadataRetriever?.close()
        } else {
            metadataRetriever?.release()
        }
    }

}
