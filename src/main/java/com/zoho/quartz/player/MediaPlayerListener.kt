/*
 * Callback for player state changes and for playback starting or pausing.
 */
package com.zoho.quartz.player

interface MediaPlayerListener {
    fun onPlayerStateChanged(state: MediaPlayerState)
    fun onPlayingStateChanged(isPlaying: Boolean)
}
