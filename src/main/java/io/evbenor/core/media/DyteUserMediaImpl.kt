/*
 * Builds local media for a call. getUserMedia turns a constraints builder into a MediaStream that
 * holds an optional microphone track and an optional camera track, each created only after its
 * runtime permission is checked. Camera frames pass through the registered video middlewares
 * before they reach the track's sink. Screen share is asynchronous: getDisplayMedia stores a
 * callback on ScreenCaptureService and the self events emitter on ScreenCaptureActivity, then
 * launches that activity, and the callback later builds a screen video stream from the intent it
 * receives. cleanupDisplay stops the service, and bitmapToVideoFrame turns a bitmap into an I420
 * frame through a GL texture.
 */
package io.evbenor.core.media

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import android.opengl.GLUtils
import androidx.core.content.ContextCompat
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.webrtc.ApplicationContextHolder
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.CameraPermissionException
import io.evbenor.webrtc.CameraVideoCaptureController
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamConstraintsBuilder
import io.evbenor.webrtc.RecordAudioPermissionException
import io.evbenor.webrtc.VideoStreamTrack
import io.evbenor.webrtc.WebRtc
import io.evbenor.webrtc.toMandatoryMap
import io.evbenor.webrtc.toOptionalMap
import io.webrtc.MediaConstraints
import io.webrtc.SurfaceTextureHelper
import io.webrtc.TextureBufferImpl
import io.webrtc.VideoFrame
import io.webrtc.VideoProcessor
import io.webrtc.VideoSink
import io.webrtc.VideoSource
import io.webrtc.YuvConverter
import java.util.UUID

/**
 * Returns the single shared object; the companion of DyteUserMedia forwards every call to it.
 */
internal fun getUserMedia(): DyteUserMedia = DyteUserMediaImpl

private object DyteUserMediaImpl : DyteUserMedia {
    override suspend fun getUserMedia(
        streamConstraints: MediaStreamConstraintsBuilder.() -> Unit
    ): MediaStream {
        // Runs the caller's lambda on a fresh builder; a null audio or video entry in the result
        // means that kind of track is left out of the stream.
        val constraints = MediaStreamConstraintsBuilder().apply(streamConstraints).constraints

        val audioTrack =
            if (constraints.audio != null) {
                // Throws RecordAudioPermissionException before any audio source exists if the
                // permission is denied.
                checkRecordAudioPermission()
                val audioConstraints =
                    MediaConstraints().apply {
                        // Every key and value is passed through toString, so a constraint whose
                        // value is the boolean true is sent as the string "true".
                        mandatory.addAll(
                            constraints.audio!!
                                .toMandatoryMap()
                                .map {
                                    MediaConstraints.KeyValuePair(
                                        it.key.toString(),
                                        it.value.toString()
                                    )
                                }
                        )
                        // Optional entries are converted the same way as the mandatory ones but go
                        // to the optional list.
                        optional.addAll(
                            constraints.audio!!
                                .toOptionalMap()
                                .map {
                                    MediaConstraints.KeyValuePair(
                                        it.key.toString(),
                                        it.value.toString()
                                    )
                                }
                        )
                    }
                val audioSource =
                    WebRtc.peerConnectionFactory.createAudioSource(audioConstraints)
                val androidTrack =
                    WebRtc.peerConnectionFactory.createAudioTrack(
                        UUID.randomUUID().toString(),
                        audioSource
                    )
                // Wraps the WebRTC track together with its source so the wrapper holds both.
                AudioStreamTrack(androidTrack, audioSource)
            } else {
                null
            }

        // Holds the latest frame produced by the middleware chain; it is assigned only inside
        // onFrameCaptured.
        lateinit var newFrame: VideoFrame

        val videoTrack =
            if (constraints.video != null) {
                // Throws CameraPermissionException when the camera permission is denied; by then
                // an audio track may already have been built.
                checkCameraPermission()
                val video: VideoSource =
                    WebRtc.peerConnectionFactory.createVideoSource(false)
                val capturer = CameraVideoCaptureController(constraints.video!!, video)
                // Passes each captured frame, through the video middlewares in order, to the
                // current sink; frames that arrive while no sink is set are dropped.
                video.setVideoProcessor(
                    object : VideoProcessor {
                        private var sink: VideoSink? = null

                        override fun onCapturerStarted(success: Boolean) {}

                        override fun onCapturerStopped() {}

                        override fun onFrameCaptured(frame: VideoFrame) {
                            // Folds left over the middlewares: with A then B registered, the sink
                            // gets B(A(frame)); with none registered, the captured frame goes on
                            // unchanged.
                            newFrame = DyteVideoMiddlewares.getVideoMiddlewares().fold(frame) { f, m -> m.onVideoFrame(f) }
                            sink?.onFrame(newFrame)
                        }

                        override fun setSink(sink: VideoSink?) {
                            this.sink = sink
                        }
                    }
                )
                val androidTrack =
                    WebRtc.peerConnectionFactory.createVideoTrack(
                        UUID.randomUUID().toString(),
                        video
                    )
                // The capture controller travels with the track so the wrapper can drive the
                // camera.
                VideoStreamTrack(androidTrack, capturer)
            } else {
                null
            }
        // The stream, the audio track and the video track each get their own random UUID as an id.
        // Tracks are added audio first, and if both constraints are null the stream has no tracks.
        return MediaStream(
            WebRtc.peerConnectionFactory.createLocalMediaStream(
                UUID.randomUUID().toString()
            )
        )
            .apply {
                if (audioTrack != null) {
                    this.addTrack(audioTrack)
                }
                if (videoTrack != null) {
                    this.addTrack(videoTrack)
                }
            }
    }

    private fun checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(
                ApplicationContextHolder.context,
                Manifest.permission.CAMERA
            ) ==
            PackageManager.PERMISSION_DENIED
        ) {
            throw CameraPermissionException()
        }
    }

    private fun checkRecordAudioPermission() {
        if (ContextCompat.checkSelfPermission(
                ApplicationContextHolder.context,
                Manifest.permission.RECORD_AUDIO
            ) ==
            PackageManager.PERMISSION_DENIED
        ) {
            throw RecordAudioPermissionException()
        }
    }

    /**
     * Needs a current GL context on the calling thread, since it generates and binds a texture.
     * The buffer is built around the texture id before the pixels are uploaded; the pixels are
     * read only at toI420, after texImage2D has run.
     */
    internal fun bitmapToVideoFrame(
        bitmap: Bitmap,
        timestampNs: Long,
        textureHelper: SurfaceTextureHelper
    ): VideoFrame {
        val converter = YuvConverter()
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
        val matrix = Matrix()
        // A scale of (-1, 1) mirrors the image horizontally in the buffer's transform.
        matrix.setScale(-1f, 1f)
        val textureBuffer: VideoFrame.TextureBuffer =
            TextureBufferImpl(
                bitmap.width,
                bitmap.height,
                VideoFrame.TextureBuffer.Type.RGB,
                textures[0],
                matrix,
                textureHelper.handler,
                converter,
                null
            )
        // Nearest filtering for both minification and magnification means the texture is complete
        // without mipmaps.
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_NEAREST
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_NEAREST
        )
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        val opBuffer = textureBuffer.toI420()
        // The frame reports a rotation of 180 degrees and carries the caller's timestamp in
        // nanoseconds.
        return VideoFrame(opBuffer, 180, timestampNs)
    }

    override fun getDisplayMedia(
        gotScreenShareStreamCallback: (MediaStream) -> Unit,
        selfController: EventEmitter<DyteSelfEventsListener>
    ) {
        // Replaces any earlier handler. When it is invoked with a capture intent, it builds a new
        // stream holding one screen video track and hands that stream to
        // gotScreenShareStreamCallback.
        ScreenCaptureService.screenShareCallback = { intent ->
            val displayStream =
                MediaStream(
                    WebRtc.peerConnectionFactory.createLocalMediaStream(
                        UUID.randomUUID().toString()
                    )
                )
            val video: VideoSource = WebRtc.peerConnectionFactory.createVideoSource(true)
            val capturer = ScreenVideoCaptureController(video, intent)
            val androidTrack =
                WebRtc.peerConnectionFactory.createVideoTrack(
                    UUID.randomUUID().toString(),
                    video
                )
            displayStream.addTrack(VideoStreamTrack(androidTrack, capturer))
            gotScreenShareStreamCallback(displayStream)
        }

        // Stored before the activity is launched, so the emitter is already set when the activity
        // runs.
        ScreenCaptureActivity.selfController = selfController
        val ctx = ApplicationContextHolder.context
        ctx.startActivity(
            Intent(ctx, ScreenCaptureActivity::class.java).apply {
                // NEW_TASK is needed because the activity is started from the application context
                // rather than from an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )
    }

    override fun cleanupDisplay() {
        val ctx = ApplicationContextHolder.context
        // Only the service is stopped; the stored callback and emitter stay in place until the
        // next getDisplayMedia call replaces them.
        ctx.stopService(Intent(ctx, ScreenCaptureService::class.java))
    }
}
