/*
 * Wraps an OkHttp response body so that reading it reports cumulative progress. Each read on the
 * wrapped source goes to the inner source and adds the bytes to a running total. It then calls the
 * listener with that total, the content length and whether the end of the stream was reached.
 */
package com.teldabex.teacher.viewmodel

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

class ProgressResponseBody(
    val responseBody: ResponseBody,
    val progressListener: (bytesRead: Long, contentLength: Long, done: Boolean) -> Unit
) : ResponseBody() {

    private var bufferedSource: BufferedSource? = null

    override fun contentType() = responseBody.contentType()

    override fun contentLength() = responseBody.contentLength()

    override fun source(): BufferedSource {
        if (bufferedSource == null) {
            // Built once and cached, so repeated source() calls share one buffer and one byte
            // counter.
            bufferedSource = source(responseBody.source()).buffer()
        }
        return bufferedSource!!
    }

    private fun source(source: Source): Source {
        return object : ForwardingSource(source) {
            var totalBytesRead = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                // A read result of -1 marks end of stream and is not added, so the total stays a
                // true byte count.
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0

                // OkHttp reports -1 here when the length is unknown, and the listener receives
                // that value as it is.
                val contentLength = responseBody.contentLength()
                progressListener(totalBytesRead, contentLength, bytesRead == -1L)

                return bytesRead
            }
        }
    }
}
