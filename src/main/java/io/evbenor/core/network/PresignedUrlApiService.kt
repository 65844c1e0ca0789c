package io.evbenor.core.network

import io.evbenor.core.network.models.PresignedUrlData
import io.evbenor.core.network.models.PresignedUrlRequest
import io.evbenor.core.network.models.PresignedUrlResponse
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Uploads chat files in two steps: [getPresignedUrl] asks the REST API for a pair of URLs, then
 * [uploadFile] PUTs the bytes to the upload one. The file is then read at the other one.
 *
 * - `POST {apiBaseUrl}/v2/presigned-url` with `{"fileName": ..., "roomUUID": ...}` answers
 *   `{"data": {"putLocation": <upload URL>, "getLocation": <read URL>}}`.
 * - `PUT {putLocation}` with the raw file bytes as body answers any 2xx status.
 */
internal class PresignedUrlApiService(private val apiBaseUrl: String) : BaseApiService() {
    /**
     * Throws when the request fails or the reply does not decode.
     */
    suspend fun getPresignedUrl(fileName: String, roomUUID: String): PresignedUrlData {
        // The full URL is built from apiBaseUrl because this client has no default base URL.
        return client
            .post("$apiBaseUrl/v2/presigned-url") {
                // Without a JSON content type, ContentNegotiation does not serialize the request
                // object.
                contentType(ContentType.Application.Json)
                setBody(PresignedUrlRequest(fileName, roomUUID))
            }
            .body<PresignedUrlResponse>()
            .data
    }

    /**
     * Returns whether the upload URL accepted the bytes (a 2xx status); throws when the request
     * itself fails. A null [mimeType] is sent as application/octet-stream.
     */
    suspend fun uploadFile(putLocation: String, content: ByteArray, mimeType: String?): Boolean {
        // This client adds no auth header; only the presigned URL goes with the bytes.
        return client
            .put(putLocation) {
                // ContentType.parse throws on a malformed mimeType before anything is sent;
                // "image/png" is sent as is.
                setBody(
                    ByteArrayContent(
                        content,
                        mimeType?.let { ContentType.parse(it) } ?: ContentType.Application.OctetStream,
                    ),
                )
            }
            .status
            .isSuccess()
    }
}
