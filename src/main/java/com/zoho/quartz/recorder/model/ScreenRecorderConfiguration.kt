/*
 * Carries every recording setting across the service boundary as a Parcelable. writeToParcel
 * flattens the nested video and audio groups into one flat run of strings, ints and longs, and
 * CREATOR reads them back in exactly that sequence. Enums travel by name and are restored with
 * valueOf. A new field must be written and read at the same position in both.
 */
package com.zoho.quartz.recorder.model

import android.media.MediaRecorder
import android.os.Parcel
import android.os.Parcelable

/**
 * How the recorder service sets up MediaRecorder and the virtual display. [initialDelay] is the
 * wait between INITIATED and the start of the recording; both times are ms.
 */
class ScreenRecorderConfiguration(
    val filepath: String,
    val videoMetadata: VideoMetadata,
    val audioMetaData: AudioMetaData,
    val isAudioEnabled: Boolean,
    val deviceDensity: Int,
    val maxDurationMs: Long,
    val initialDelay: Long,
    val orientationHint: Int = 0,
    val outputFormat: OutputFormat = OutputFormat.MPEG_4
) : Parcelable {

    /**
     * Video size and encoder settings; H264 is the only codec offered.
     */
    class VideoMetadata(
        val width: Int,
        val height: Int,
        val encodingBitrate: Int,
        val frameRate: Int,
        val videoCodec: VideoCodec = VideoCodec.H264
    )

    /**
     * The defaults match what AudioRecorder uses: microphone, 128,000 bitrate and 44,100 Hz.
     */
    class AudioMetaData(
        val source: AudioSource = AudioSource.MIC,
        val encodingBitrate: Int = 128_000,
        val samplingRate: Int = 44_100
    )

    /**
     * Each enum holds the MediaRecorder constant it maps to, but the parcel stores its name, not
     * that constant.
     */
    enum class VideoCodec(val codecId: Int) { H264(MediaRecorder.VideoEncoder.H264) }

    enum class AudioSource(val sourceId: Int) { MIC(MediaRecorder.AudioSource.MIC) }

    enum class OutputFormat(val formatId: Int) { MPEG_4(MediaRecorder.OutputFormat.MPEG_4) }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(filepath)
        with(videoMetadata) {
            dest.writeInt(width); dest.writeInt(height); dest.writeInt(encodingBitrate)
            dest.writeInt(frameRate); dest.writeString(videoCodec.name)
        }
        with(audioMetaData) {
            dest.writeString(source.name); dest.writeInt(encodingBitrate); dest.writeInt(samplingRate)
        }
        // The boolean is written as 1 or 0 and read back by comparing with 1.
        dest.writeInt(if (isAudioEnabled) 1 else 0)
        dest.writeInt(deviceDensity)
        dest.writeLong(maxDurationMs)
        dest.writeLong(initialDelay)
        dest.writeInt(orientationHint)
        dest.writeString(outputFormat.name)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ScreenRecorderConfiguration> {
            override fun createFromParcel(source: Parcel): ScreenRecorderConfiguration {
                // A null path is read as an empty string.
                val path = source.readString().orEmpty()
                // The four ints come back in the order written: width, height, bitrate, frame
                // rate, then the codec name.
                val video = VideoMetadata(
                    source.readInt(), source.readInt(), source.readInt(), source.readInt(),
                    VideoCodec.valueOf(source.readString()!!)
                )
                // valueOf throws on a name that no constant has, and !! throws on a null string.
                val audio = AudioMetaData(AudioSource.valueOf(source.readString()!!), source.readInt(), source.readInt())
                return ScreenRecorderConfiguration(
                    path, video, audio,
                    isAudioEnabled = source.readInt() == 1,
                    deviceDensity = source.readInt(),
                    maxDurationMs = source.readLong(),
                    initialDelay = source.readLong(),
                    orientationHint = source.readInt(),
                    outputFormat = OutputFormat.valueOf(source.readString()!!)
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<ScreenRecorderConfiguration>(size)
        }
    }
}
