package io.evbenor.core.chat

import io.evbenor.core.platform.PlatformFile

/**
 * Uploads a chat image or file and gives back the address other peers fetch it from; the chat
 * then sends only that address.
 */
internal interface ChatFileUploader {

    /**
     * The room the uploads belong to; set again when the room node reports its room id.
     */
    fun setRoomUUID(roomUUID: String)

    suspend fun uploadFile(file: PlatformFile): UploadFileResult

    /**
     * Failures come back as UploadFailed with a reason text, so callers branch on the two cases
     * instead of catching.
     */
    sealed class UploadFileResult {
        /**
         * @param getLocation the address the uploaded file can be downloaded from
         */
        class Uploaded(val getLocation: String) : UploadFileResult()

        class UploadFailed(val reason: String) : UploadFileResult()
    }
}
