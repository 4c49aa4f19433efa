/*
 * Declares the Retrofit endpoints the client calls: looking up a department's keys, starting a
 * feedback session, then sending client logs, video, edit details and the final submission. Every
 * method is a suspend function that returns the raw Response<String>, so callers must check the
 * status and parse the body themselves. Calls after the lookup pass workspaceKey and departmentKey
 * as query parameters, and the ones after the start also pass recordingIdentifier.
 */
package com.zoho.quartz.core.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

import okhttp3.MultipartBody
import okhttp3.RequestBody

internal interface QuartzApiService {

    /**
     * Both link names are filled into the path, so they select the department in the URL itself
     * rather than in the query string.
     */
    @GET("api/v2/{workspaceLinkName}/{departmentLinkName}/keys")
    suspend fun getDepartmentInfo(
        @Path("workspaceLinkName") workspaceLinkName: String,
        @Path("departmentLinkName") departmentLinkName: String
    ): Response<String>

    /**
     * Identified by keys, not link names, so the keys must already be known before a session can
     * start.
     */
    @POST("api/v2/mobile/feedback/start")
    suspend fun startQuartzSession(
        @Query("workspaceKey") workspaceKey: String,
        @Query("departmentKey") departmentKey: String
    ): Response<String>

    /**
     * Not multipart: the RequestBody is sent as the whole body, with whatever content type it
     * reports.
     */
    @POST("api/v2/mobile/feedback/clientlogs")
    suspend fun sendClientLogs(
        @Query("workspaceKey") workspaceKey: String,
        @Query("recordingIdentifier") recordingIdentifier: String,
        @Body body: RequestBody
    ): Response<String>

    /**
     * Same path as sendVideo but PUT, with recordingDetails in the query string and the payload in
     * the parts list.
     */
    @Multipart
    @PUT("api/v2/mobile/feedback/video")
    suspend fun sendEditDetails(
        @Query("workspaceKey") workspaceKey: String,
        @Query("departmentKey") departmentKey: String,
        @Query("recordingIdentifier") recordingIdentifier: String,
        @Query("recordingDetails") recordingDetails: String,
        @Part parts: List<MultipartBody.Part>
    ): Response<String>

    @Multipart
    @POST("api/v2/mobile/feedback/video")
    suspend fun sendVideo(
        @Query("workspaceKey") workspaceKey: String,
        @Query("departmentKey") departmentKey: String,
        @Query("recordingIdentifier") recordingIdentifier: String,
        @Part file: MultipartBody.Part
    ): Response<String>

    @Multipart
    @POST("api/v2/mobile/feedback/submit")
    suspend fun submitRecordedIssue(
        @Query("workspaceKey") workspaceKey: String,
        @Query("departmentKey") departmentKey: String,
        @Query("recordingIdentifier") recordingIdentifier: String,
        @Query("feedbackDetails") feedbackDetails: String,
        @Part parts: List<MultipartBody.Part>
    ): Response<String>
}
