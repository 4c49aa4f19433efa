/*
 * Player states sent through MediaPlayerListener: ready to play, or playback ended.
 */
package com.zoho.quartz.player

enum class MediaPlayerState {
    READY,
    ENDED
}
