package com.zoho.quartz.editor.model

import android.os.Parcelable

/**
 * A piece of media placed on the timeline: a video, an audio file or an overlay.
 */
sealed class MediaClip(val type: MediaType) : Parcelable

enum class MediaType { VIDEO, AUDIO, OVERLAY }

enum class AudioType { RECORDED_AUDIO, ORIGINAL }

/**
 * A clip that plays a window of its source file.
 */
interface Trimmable {
    val positionDataMs: TrimmableTimeFrame?
}
