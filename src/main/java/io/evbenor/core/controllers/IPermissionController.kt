package io.evbenor.core.controllers

/**
 * Operating-system permissions for the meeting's media: what was last asked for, whether one is
 * granted, and asking for them.
 */
internal interface IPermissionController {
    /**
     * The permissions of the last request.
     */
    val permissions: List<Permission>

    /**
     * Prepares the controller; the interface sets no other rule on when it is called.
     */
    fun init()

    /**
     * Answers from the current platform grant, whatever the last request asked for.
     */
    fun isPermissionGranted(permissionType: PermissionType): Boolean

    /**
     * Suspends until the platform answers; exactly one of the two callbacks runs.
     */
    suspend fun askPermissions(
        audioEnabled: Boolean,
        videoEnabled: Boolean,
        onPermissionGranted: () -> Unit,
        onPermissionDenied: () -> Unit
    )

    /**
     * Returns true when every asked permission is granted.
     */
    suspend fun askPermissions(audioEnabled: Boolean, videoEnabled: Boolean): Boolean
}
