package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Body of `POST /v2/presigned-url` (see PresignedUrlApiService).
 */
@Serializable
data class PresignedUrlRequest(
    val fileName: String,
    val roomUUID: String,
)

/**
 * Reply of `POST /v2/presigned-url`: `{"data": PresignedUrlData}`.
 */
@Serializable
data class PresignedUrlResponse(
    val data: PresignedUrlData,
)

/**
 * putLocation takes the file with a PUT; getLocation is where it is read afterwards.
 */
@Serializable
data class PresignedUrlData(
    val putLocation: String,
    val getLocation: String,
)
