package io.evbenor.core.media

import io.webrtc.VideoFrame
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A hook an app adds to change the self camera's frames before they are sent and shown.
 */
interface DyteAndroidVideoMiddleware {
    /**
     * Gets each captured camera frame and returns the frame to pass on (the same one or a new one).
     */
    fun onVideoFrame(frame: VideoFrame): VideoFrame
}

/**
 * The video middlewares in use, applied in the order they were added to every captured camera
 * frame.
 */
object DyteVideoMiddlewares {
    /**
     * Copy-on-write, so a frame can iterate the list while middlewares are added or removed on
     * other threads.
     */
    private val middlewares = CopyOnWriteArrayList<DyteAndroidVideoMiddleware>()

    fun addVideoMiddleware(middleware: DyteAndroidVideoMiddleware) {
        middlewares.add(middleware)
    }

    fun removeVideoMiddleware(middleware: DyteAndroidVideoMiddleware) {
        // Removes one equal entry; a middleware added twice runs twice until removed twice.
        middlewares.remove(middleware)
    }

    /**
     * A snapshot: later adds or removes don't change the returned list.
     */
    fun getVideoMiddlewares(): List<DyteAndroidVideoMiddleware> = middlewares.toList()
}
