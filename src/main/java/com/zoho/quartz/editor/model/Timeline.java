/*
 * Holds the edited recording as fixed video and audio tracks plus a growable list of overlay
 * tracks, all sized to one target canvas. createDefaultTimeline creates the video and audio tracks
 * empty, and callers fill them through the track objects the getters return; getOverlayMediaTracks
 * hands out the live list, not a copy. The duration comes from the video track alone, and
 * findTrackByMediaItem searches the video track, then audio, then the overlays. The parcel layout
 * is width, height, video track, audio track, overlay count and then each overlay track, and
 * CREATOR reads it back in that same order.
 */
package com.zoho.quartz.editor.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The edited recording: a video track, an audio track and one track per overlay, drawn on a
 * canvas of {@link #getTargetSize()}. Java, because callers use both getVideoTrack() and videoTrack.
 */
public class Timeline implements Parcelable {
    private final Size targetSize;
    private final TimelineTrack videoTrack;
    private final TimelineTrack audioTrack;
    private final ArrayList<TimelineTrack> overlayMediaTracks = new ArrayList<>();

    /**
     * Private, so instances come only from createDefaultTimeline or CREATOR.
     */
    private Timeline(Size targetSize, TimelineTrack videoTrack, TimelineTrack audioTrack) {
        this.targetSize = targetSize;
        this.videoTrack = videoTrack;
        this.audioTrack = audioTrack;
    }

    /** An empty timeline for a video of width × height. */
    @NonNull
    public static Timeline createDefaultTimeline(int width, int height) {
        return new Timeline(new Size(width, height), new TimelineTrack(MediaType.VIDEO), new TimelineTrack(MediaType.AUDIO));
    }

    @NonNull
    public Size getTargetSize() {
        return targetSize;
    }

    @NonNull
    public TimelineTrack getVideoTrack() {
        return videoTrack;
    }

    @NonNull
    public TimelineTrack getAudioTrack() {
        return audioTrack;
    }

    @NonNull
    public List<TimelineTrack> getOverlayMediaTracks() {
        return overlayMediaTracks;
    }

    /** The end of the last video item, in ms. */
    public long getDuration() {
        // Starting at 0 means an empty video track gives 0. Items at 0..4000 and 5000..9000 give
        // 9000, so a gap counts toward the duration.
        long duration = 0;
        for (TimelineMediaItem item : videoTrack.getMediaItems()) {
            duration = Math.max(duration, item.getTimelinePositionMs().getEndTime());
        }
        return duration;
    }

    public void addTrack(@NonNull TimelineTrack track) {
        overlayMediaTracks.add(track);
    }

    public void removeTrack(@NonNull TimelineTrack track) {
        // TimelineTrack does not override equals, so this removes only that same track instance.
        overlayMediaTracks.remove(track);
    }

    @Nullable
    public TimelineTrack findTrackByMediaItem(@NonNull TimelineMediaItem item) {
        // contains relies on equals, which TimelineMediaItem does not override, so an item matches
        // only by identity, not by equal content.
        if (videoTrack.getMediaItems().contains(item)) return videoTrack;
        if (audioTrack.getMediaItems().contains(item)) return audioTrack;
        for (TimelineTrack track : overlayMediaTracks) {
            if (track.getMediaItems().contains(item)) return track;
        }
        // Returned when the item is in none of the tracks.
        return null;
    }

    public static final Creator<Timeline> CREATOR = new Creator<Timeline>() {
        @Override
        public Timeline createFromParcel(Parcel in) {
            Timeline timeline = new Timeline(new Size(in.readInt(), in.readInt()),
                    TimelineTrack.CREATOR.createFromParcel(in), TimelineTrack.CREATOR.createFromParcel(in));
            // The count was written before the overlay tracks, so reading knows how many tracks
            // follow.
            int overlayCount = in.readInt();
            for (int i = 0; i < overlayCount; i++) {
                timeline.overlayMediaTracks.add(TimelineTrack.CREATOR.createFromParcel(in));
            }
            return timeline;
        }

        @Override
        public Timeline[] newArray(int size) {
            return new Timeline[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel out, int flags) {
        out.writeInt(targetSize.getWidth());
        out.writeInt(targetSize.getHeight());
        videoTrack.writeToParcel(out, flags);
        audioTrack.writeToParcel(out, flags);
        // Writing the count first lets CREATOR know how many overlay tracks to read.
        out.writeInt(overlayMediaTracks.size());
        for (TimelineTrack track : overlayMediaTracks) {
            track.writeToParcel(out, flags);
        }
    }
}
