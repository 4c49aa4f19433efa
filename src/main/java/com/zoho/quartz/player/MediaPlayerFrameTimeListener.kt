/*
 * Callback that carries two position and duration pairs, one for the current media and one for the
 * whole timeline; OverlayController reads only the timeline position.
 */
package com.zoho.quartz.player

/** Playback position updates, about once a frame while playing and after each seek. */
interface MediaPlayerFrameTimeListener {
    fun onFrameTimeUpdate(
        mediaPositionMs: Long,
        mediaDurationMs: Long,
        timelinePositionMs: Long,
        timelineDurationMs: Long
    )
}
