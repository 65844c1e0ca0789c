package io.evbenor.core.chat

import io.evbenor.core.chat.ChatFileUploader.UploadFileResult
import io.evbenor.core.network.PresignedUrlApiService
import io.evbenor.core.platform.PlatformFile

/**
 * Uploads through a presigned URL of the REST API: asks for the URL pair for the file in the
 * room, PUTs the bytes, and gives back the read URL.
 */
internal class DefaultChatFileUploader(
    private var roomUUID: String,
    private val presignedUrlApiService: PresignedUrlApiService,
) : ChatFileUploader {

    /**
     * The id is read once per upload, when its URL is requested; an upload already past that point
     * keeps the old room.
     */
    override fun setRoomUUID(roomUUID: String) {
        this.roomUUID = roomUUID
    }

    /**
     * A failed request or a refused upload gives UploadFailed with the reason.
     */
    override suspend fun uploadFile(file: PlatformFile): UploadFileResult {
        return try {
            val presignedUrl = presignedUrlApiService.getPresignedUrl(file.name, roomUUID)
            // A false result means the PUT was refused. A thrown failure instead gives the
            // exception's message, or a text naming the file when there is no message.
            if (presignedUrlApiService.uploadFile(presignedUrl.putLocation, file.content, file.mimeType)) {
                UploadFileResult.Uploaded(presignedUrl.getLocation)
            } else {
                UploadFileResult.UploadFailed("upload of ${file.name} was refused")
            }
        } catch (e: Exception) {
            UploadFileResult.UploadFailed(e.message ?: "upload of ${file.name} failed")
        }
    }
}
