/*
 * Builds one widget per overlay clip on the player's overlay tracks and sets each widget's hidden
 * flag from the timeline position. prepare must run once the player has its timeline. It creates
 * the widgets hidden and untouchable, registers for frame-time updates, and applies the current
 * position at once. After that, each update walks all widgets and redraws the editor view only
 * when some flag actually changed.
 */
package com.zoho.quartz.player

import android.content.Context
import com.zoho.quartz.editor.model.OverlayMediaClip
import com.zoho.quartz.editor.ui.overlay.OverlayEditorView
import com.zoho.quartz.editor.ui.overlay.OverlayWidget
import com.zoho.quartz.editor.ui.overlay.OverlayWidgetFactory

/**
 * Shows the timeline's overlays over a playing video: each one only while the playback position is
 * inside its time on the timeline. The overlays cannot be selected or moved here.
 */
class OverlayController(
    private val context: Context,
    private val player: QuartzMediaPlayer,
    private val overlayEditorView: OverlayEditorView
) : MediaPlayerFrameTimeListener {

    private val widgets = ArrayList<OverlayWidget>()

    fun prepare() {
        overlayEditorView.isTouchable = false
        for (track in player.timeline.overlayMediaTracks) {
            for (item in track.mediaItems) {
                // Items whose clip is not an OverlayMediaClip get no widget.
                val clip = item.mediaClip as? OverlayMediaClip ?: continue
                val widget = OverlayWidgetFactory.getWidget(context, clip)
                widget.timelineMediaItem = item
                widget.isHidden = true
                overlayEditorView.addOverlayWidget(widget)
                widgets.add(widget)
            }
        }
        player.addFrameTimeUpdateListener(this)
        // Applies the current position right away, so the overlays are correct before any frame
        // update arrives.
        updateVisibility(player.timelinePositionMs)
    }

    override fun onFrameTimeUpdate(
        mediaPositionMs: Long,
        mediaDurationMs: Long,
        timelinePositionMs: Long,
        timelineDurationMs: Long
    ) {
        updateVisibility(timelinePositionMs)
    }

    private fun updateVisibility(timelinePositionMs: Long) {
        var changed = false
        for (widget in widgets) {
            // A widget without a timeline item keeps whatever hidden state it has.
            val timeFrame = widget.timelineMediaItem?.timelinePositionMs ?: continue
            // The range is inclusive at both ends: an overlay from 2000 to 5000 ms is still shown
            // at exactly 5000 and is hidden at 5001.
            val hide = timelinePositionMs !in timeFrame.startTime..timeFrame.endTime
            if (hide != widget.isHidden) {
                widget.isHidden = hide
                changed = true
            }
        }
        // One invalidate per pass at most, and none when nothing changed, so frame-rate updates
        // cause few redraws.
        if (changed) overlayEditorView.invalidate()
    }
}
