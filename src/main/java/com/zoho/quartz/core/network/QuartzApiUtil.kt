package com.zoho.quartz.core.network

import com.zoho.quartz.core.ClientDataRepository
import com.zoho.quartz.core.DeviceMetricsCollector
import com.zoho.quartz.core.di.QuartzCore
import com.zoho.quartz.core.exception.ErrorCode
import com.zoho.quartz.core.exception.QuartzException
import com.zoho.quartz.core.interfaces.FileInputStreamProvider
import com.zoho.quartz.core.interfaces.TimelineMediaProvider
import com.zoho.quartz.core.model.ConsoleLog
import com.zoho.quartz.core.model.DeviceInfo
import com.zoho.quartz.core.model.IssueDetails
import com.zoho.quartz.core.model.Product
import com.zoho.quartz.core.model.QuartzSession
import com.zoho.quartz.core.parser.ResponseParser
import com.zoho.quartz.editor.model.ArrowOverlay
import com.zoho.quartz.editor.model.AudioMediaClip
import com.zoho.quartz.editor.model.AudioType
import com.zoho.quartz.editor.model.MaskOverlay
import com.zoho.quartz.editor.model.OvalOverlay
import com.zoho.quartz.editor.model.OverlayMediaClip
import com.zoho.quartz.editor.model.RectangleOverlay
import com.zoho.quartz.editor.model.ShapeOverlay
import com.zoho.quartz.editor.model.TextOverlay
import com.zoho.quartz.editor.model.Timeline
import com.zoho.quartz.editor.model.TimelineMediaItem
import com.zoho.quartz.editor.model.VideoMediaClip
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Utility object responsible for handling all network communication
 * between the client application and the Quartz backend APIs.
 *
 * This object acts as a wrapper over [QuartzApiService] in the Core layer and is responsible for:
 * - Executing API requests safely using a centralized error-handling wrapper.
 * - Mapping raw API responses to domain models using [ResponseParser].
 * - Constructing multipart upload requests for recorded content (video, audio, overlays).
 * - Building structured JSON payloads required by the Quartz backend.
 *
 * It also uses [DeviceMetricsCollector] to collect device and environment data
 * (such as device info and network speed) before submitting feedback.
 *
 * This class is stateless but depends on internal Core dependencies:
 * - [QuartzApiService]: Retrofit service for API communication.
 * - [DeviceMetricsCollector]: Collects runtime device and network metrics.
 * - [ClientDataRepository]: Provides initialized SDK/client configuration.
 *
 * Thread Model:
 * - All network functions are suspend functions intended for coroutine usage.
 */
internal object QuartzApiUtil {

    /**
     * These getters read QuartzCore on every access, so this object never holds its own copies of
     * the dependencies.
     */
    private val apiService: QuartzApiService
        get() = QuartzCore.apiService

    private val deviceMetricsCollector: DeviceMetricsCollector
        get() = QuartzCore.deviceMetricsCollector

    private val dataRepository: ClientDataRepository
        get() = QuartzCore.clientDataRepository


    // region Safe Network Wrapper

    /**
     * Executes a network request block safely and wraps exceptions into domain exceptions.
     *
     * IOExceptions are converted into [ErrorCode.NETWORK_ERROR],
     * all other exceptions except cancellation into [ErrorCode.UNKNOWN].
     *
     * @throws QuartzException for all failures.
     */
    private suspend fun <T> executeRequest(block: suspend () -> T): T {
        // Catch order matters: IOException is checked before the general Exception branch, so
        // network failures map to NETWORK_ERROR, and a cancellation of the caller goes on as it
        // is. Any other exception from the block, including a QuartzException, is rethrown as
        // UNKNOWN.
        return try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            e.printStackTrace()
            throw QuartzException(
                ErrorCode.NETWORK_ERROR,
                e.message
            )
        } catch (e: Exception) {
            e.printStackTrace()
            throw QuartzException(
                ErrorCode.UNKNOWN,
                e.message
            )
        }
    }

    // endregion


    // region Department & Session APIs

    /**
     * Retrieves department configuration for the current workspace.
     *
     * @return A [Product] object containing department settings including:
     * - workspaceKey
     * - departmentKey
     */
    suspend fun getDepartmentInfo(): Product {
        // The client is read once so the request and the parser use the same link names.
        val quartzClient = dataRepository.quartzClient

        val response = executeRequest {
            apiService.getDepartmentInfo(
                quartzClient.workspaceLinkName,
                quartzClient.departmentLinkName
            )
        }

        return ResponseParser.parseDepartmentInfo(
            quartzClient.workspaceLinkName,
            quartzClient.departmentLinkName,
            response.body()
        )
    }

    /**
     * Starts a new recording session with the backend.
     *
     * @param product Department configuration used for session initialization.
     * @return [QuartzSession] containing session metadata and recording identifier.
     */
    suspend fun startQuartzSession(product: Product): QuartzSession {
        val response = executeRequest {
            apiService.startQuartzSession(
                product.workspaceKey,
                product.departmentKey
            )
        }

        return ResponseParser.parseQuartSessionInfo(
            product,
            response.body()
        )
    }

    /**
     * Sends console logs captured during recording to backend.
     *
     * Logs are serialized into a JSON structure and uploaded as a form field.
     */
    suspend fun sendClientLogs(
        session: QuartzSession,
        logs: List<ConsoleLog>
    ): Boolean {

        val clientLogs =
            getClientLogs(session, logs).toString()

        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("clientLogs", clientLogs)
            .build()

        // This call is not wrapped in executeRequest, so exceptions reach the caller as they are.
        // A non-200 status returns false instead of throwing.
        val response = apiService.sendClientLogs(
            session.product.workspaceKey,
            session.recordingIdentifier,
            requestBody
        )

        // Only an exact 200 counts as success; other 2xx codes return false.
        return response.code() == 200
    }

    /**
     * Converts [ConsoleLog] entries into backend-compatible JSON structure.
     *
     * Only console logs are sent. The error lists are added as empty JSON array strings.
     */
    private fun getClientLogs(
        session: QuartzSession,
        logs: List<ConsoleLog>
    ): JSONObject {

        val clientLogs = JSONObject()
        val consoleLogs = JSONArray()

        for (log in logs) {

            // The offset is relative to the session start: a log at 12_500 with a start of 10_000
            // gives 2_500, in the timestamps' own units. Logs taken before the start give negative
            // values.
            val relativeTime =
                log.logTimeStamp - session.sessionStartTime

            consoleLogs.put(
                JSONObject().apply {
                    put(
                        "method",
                        ConsoleLog.getLevelTag(log.level)
                    )
                    // Each message is wrapped in a one-element array.
                    put(
                        "arguments",
                        JSONArray().apply { put(log.message) }
                    )
                    put("timestamp", relativeTime)
                    put("type", "Console")
                }
            )
        }

        clientLogs.put("consoleLogs", consoleLogs)
        // errors and ajaxErrors hold the string "[]", not a JSON array.
        clientLogs.put("errors", JSONArray().toString())
        clientLogs.put("ajaxErrors", JSONArray().toString())

        return clientLogs
    }

    // endregion


    // region Media Upload

    /**
     * Uploads recorded video to backend.
     *
     * The video is streamed using [InputStreamRequestBody].
     */
    suspend fun uploadVideo(
        session: QuartzSession,
        timeline: Timeline,
        provider: TimelineMediaProvider
    ): Boolean {

        // Only the first video item is uploaded. An empty track fails with INVALID_DATA before any
        // request is made.
        val item = timeline.videoTrack.mediaItems.getOrNull(0)
            ?: throw QuartzException(ErrorCode.INVALID_DATA)

        // The cast throws ClassCastException if the first item is not a VideoMediaClip. This
        // happens outside the error wrapper.
        val clip = item.mediaClip as VideoMediaClip

        val stream = provider.getInputStream(clip.filePath)
            ?: throw QuartzException(ErrorCode.INVALID_DATA)

        val requestBody =
            InputStreamRequestBody("multipart/form-data", stream)

        // The part name and file name are fixed, so each call uploads a single chunk.
        val part = MultipartBody.Part.createFormData(
            "videochunk",
            "videoChunk-1-part.mp4",
            requestBody
        )

        // The stream is closed here too, since a request that fails before the body is written
        // never reaches writeTo.
        val response = stream.use {
            executeRequest {
                apiService.sendVideo(
                    session.product.workspaceKey,
                    session.product.departmentKey,
                    session.recordingIdentifier,
                    part
                )
            }
        }

        // Unlike sendClientLogs, a non-200 status throws RESPONSE_ERROR instead of returning
        // false.
        return if (response.code() == 200) true
        else throw QuartzException(ErrorCode.RESPONSE_ERROR)
    }

    /**
     * Sends edited recording metadata and attachments including:
     * - video info
     * - overlay info
     * - audio info
     */
    suspend fun sendEditDetails(
        session: QuartzSession,
        timeline: Timeline,
        provider: TimelineMediaProvider
    ): Boolean {

        // getVideoInfoJson and getAudioInfo index mediaItems[0] directly. An empty video track
        // throws there, outside executeRequest, not as INVALID_DATA.
        val videoInfo = getVideoInfoJson(timeline)
        // Overlay and audio streams are opened here, before the request is sent.
        val imageInfo = getOverlayInfo(timeline, provider)
        val audioInfo = getAudioInfo(timeline, provider)

        val details = JSONObject().apply {
            put("videoInfo", videoInfo)
            put("audioInfo", audioInfo.first)
            put("imageInfo", imageInfo.first)
        }

        val parts = ArrayList<MultipartBody.Part>().apply {
            addAll(imageInfo.second)
            addAll(audioInfo.second)
        }

        // A zero-byte placeholder keeps the parts list non-empty when there are no overlays and no
        // recorded audio.
        if (parts.isEmpty()) {
            parts.add(
                MultipartBody.Part.createFormData(
                    "empty_part", "", ByteArray(0).toRequestBody()
                )
            )
        }

        val response = executeRequest {
            apiService.sendEditDetails(
                session.product.workspaceKey,
                session.product.departmentKey,
                session.recordingIdentifier,
                details.toString(),
                parts
            )
        }

        return if (response.code() == 200) true
        else throw QuartzException(ErrorCode.RESPONSE_ERROR)
    }

    /**
     * Builds video trim metadata JSON.
     */
    private fun getVideoInfoJson(timeline: Timeline): JSONObject {

        val item = timeline.videoTrack.mediaItems[0]
        val clip = item.mediaClip as VideoMediaClip

        // The video counts as trimmed when its timeline duration differs from the clip's current
        // duration.
        val isTrimmed =
            item.timelinePositionMs.duration !=
                    clip.positionDataMs.currentDuration()

        return JSONObject().apply {
            put("isVideoTrimmed", isTrimmed)
            // Integer division truncates: 2_750 becomes 2, so fractional seconds are dropped.
            put("startTime", clip.positionDataMs.startTime / 1000L)
            put("endTime", clip.positionDataMs.endTime / 1000L)
        }
    }

    /**
     * Extracts audio metadata and recorded audio file parts.
     */
    private fun getAudioInfo(
        timeline: Timeline,
        provider: TimelineMediaProvider
    ): Pair<JSONObject, ArrayList<MultipartBody.Part>> {

        val video = timeline.videoTrack.mediaItems[0].mediaClip as VideoMediaClip
        // This flag starts true only when the video has its own audio, and any ORIGINAL clip
        // clears it. It ends true only if the video had audio but the audio track holds no
        // ORIGINAL clip.
        var originalRemoved = video.hasAudioTrack

        val parts = ArrayList<MultipartBody.Part>()
        val json = JSONObject()

        var count = 0

        for (item in timeline.audioTrack.mediaItems) {

            val clip = item.mediaClip as AudioMediaClip

            if (clip.audioType == AudioType.ORIGINAL) {
                originalRemoved = false
                continue
            }

            if (clip.audioType == AudioType.RECORDED_AUDIO) {

                // count advances only after a stream is obtained, so audio names have no gaps
                // (Audio_1, Audio_2) even when a file is skipped.
                val stream = provider.getInputStream(clip.filePath) ?: continue

                count++

                val name = "Audio_$count.mp4"

                val req =
                    InputStreamRequestBody("multipart/form-data", stream)

                parts.add(
                    MultipartBody.Part.createFormData(
                        name,
                        name,
                        req
                    )
                )

                json.put(
                    name,
                    JSONObject().apply {
                        // Audio times come from the timeline position, not from the clip's own
                        // position data.
                        put("startTime", item.timelinePositionMs.startTime / 1000L)
                        put("endTime", item.timelinePositionMs.endTime / 1000L)
                    }
                )
            }
        }

        json.put("isOriginalTrackDeleted", originalRemoved)
        // This reports the video's own audio flag, not whether any RECORDED_AUDIO clip was
        // uploaded.
        json.put("isAudioRecorded", video.hasAudioTrack)

        return json to parts
    }

    /**
     * Extracts overlay metadata and converts overlays into image uploads.
     */
    private fun getOverlayInfo(
        timeline: Timeline,
        provider: TimelineMediaProvider
    ): Pair<JSONObject, List<MultipartBody.Part>> {

        val tracks = timeline.overlayMediaTracks

        val json = JSONObject()
        val parts = mutableListOf<MultipartBody.Part>()

        var id = 0

        for (track in tracks) {

            for (item in track.mediaItems) {

                // The id advances before the image stream is checked, so a skipped overlay leaves
                // a gap in names (Element_1, Element_3).
                id++

                val name = "Element_$id.png"

                val clip = item.mediaClip as OverlayMediaClip

                val stream =
                    provider.getOverlayAsImage(clip, name) ?: continue

                val req =
                    InputStreamRequestBody("multipart/form-data", stream)

                parts.add(
                    MultipartBody.Part.createFormData(name, name, req)
                )

                // The JSON key is the same string as the part name and file name, which ties each
                // overlay's metadata to its uploaded image.
                json.put(name, getJsonForOverlayMediaItem(item, timeline))
            }
        }

        return json to parts
    }

    /**
     * Converts overlay positioning/timing into JSON.
     */
    private fun getJsonForOverlayMediaItem(
        item: TimelineMediaItem,
        timeline: Timeline
    ): JSONObject {

        val clip = item.mediaClip as OverlayMediaClip
        val bounds = clip.overlay.shape.areaBounds

        return JSONObject().apply {

            put("type", getOverlayTypeString(clip))

            put("startTime", item.timelinePositionMs.startTime / 1000L)
            put("endTime", item.timelinePositionMs.endTime / 1000L)

            // Size and position are sent as percentages of the timeline's target size, with
            // leftPos and topPos measured from the left and top edges.
            put("height",
                (bounds.height() / timeline.targetSize.height) * 100f)

            put("width",
                (bounds.width() / timeline.targetSize.width) * 100f)

            put("leftPos",
                (bounds.left / timeline.targetSize.width) * 100f)

            put("topPos",
                (bounds.top / timeline.targetSize.height) * 100f)
        }
    }

    private fun getOverlayTypeString(clip: OverlayMediaClip): String {

        // This when has no else branch, so adding an overlay subtype needs a new branch here
        // before the code compiles.
        return when (val overlay = clip.overlay) {

            is MaskOverlay -> {
                when (overlay.type) {
                    MaskOverlay.MaskType.BLOCK -> "block"
                    MaskOverlay.MaskType.BLUR -> "blur"
                }
            }

            is ShapeOverlay -> {
                when (overlay) {
                    is RectangleOverlay -> "rectangle"
                    is OvalOverlay -> "oval"
                    is ArrowOverlay -> "arrow"
                }
            }

            is TextOverlay -> "text"
        }
    }

    // endregion


    // region Feedback Submission

    /**
     * Submits issue details, form metadata and optional attachments
     * along with recorded session.
     */
    suspend fun submitForm(
        session: QuartzSession,
        details: IssueDetails,
        provider: FileInputStreamProvider
    ): Boolean {

        // The placeholder part is used only when attachments is null or empty. If every attachment
        // stream is null, parts ends up as an empty list.
        val parts = if (!details.attachments.isNullOrEmpty()) {

            details.attachments.mapNotNull { file ->

                val stream =
                    provider.getInputStream(file.uri) ?: return@mapNotNull null

                val req =
                    InputStreamRequestBody(
                        "multipart/form-data",
                        stream
                    )

                MultipartBody.Part.createFormData(
                    "supportFiles",
                    file.name,
                    req
                )
            }

        } else {

            listOf(
                MultipartBody.Part.createFormData(
                    "empty_part",
                    "",
                    ByteArray(0).toRequestBody()
                )
            )
        }

        val response = executeRequest {

            // Device metrics are read inside executeRequest, so failures while collecting them
            // also surface as QuartzException.
            val feedbackDetails = getFeedbackDetails(
                deviceMetricsCollector.deviceInfo,
                details,
                deviceMetricsCollector.networkDownloadSpeed
            ).toString()

            apiService.submitRecordedIssue(
                session.product.workspaceKey,
                session.product.departmentKey,
                session.recordingIdentifier,
                feedbackDetails,
                parts
            )
        }

        // Only an exact 200 counts as success; any other status throws RESPONSE_ERROR.
        return if (response.code() == 200) true
        else throw QuartzException(ErrorCode.RESPONSE_ERROR)
    }

    private fun getFeedbackDetails(
        info: DeviceInfo,
        details: IssueDetails,
        networkSpeed: String
    ): JSONObject {

        val screen = JSONObject().apply {
            put("width", info.resolution.width)
            put("height", info.resolution.height)
        }

        val environment = JSONObject().apply {
            put("deviceName", info.deviceName)
            put("os", info.os)
            put("osVersion", info.osVersion)
            put("appVersion", info.appVersion)
            put("screen", screen)
        }

        val userDetails = JSONObject().apply {
            put("subject", details.subject)
            put("problemDescription", details.problemDescription)
            put("email", details.email)
        }

        return JSONObject().apply {
            put("environmentDetails", environment)
            put("userDetails", userDetails)
            put("networkSpeed", networkSpeed)
        }
    }

    // endregion
}
