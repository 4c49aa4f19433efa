package com.zoho.quartz.core.network

import java.io.IOException
import java.io.InputStream

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import okio.BufferedSink

internal class InputStreamRequestBody(
    private val mediaType: String,
    private val inputStream: InputStream
) : RequestBody() {

    override fun contentType() = mediaType.toMediaTypeOrNull()

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        val buffer = ByteArray(8192)
        // use closes the stream once copying ends, so this body can be written only once; a second
        // writeTo reads from a closed stream.
        inputStream.use { input ->
            var bytesRead: Int
            // Copies in 8 KiB chunks until read returns -1 at end of stream.
            while (input.read(buffer).also { bytesRead = it } != -1) {
                sink.write(buffer, 0, bytesRead)
            }
        }
    }

    // The length is unknown (available() counts only what can be read without blocking), so -1
    // makes the body go out chunked.
    override fun contentLength() = -1L
}
