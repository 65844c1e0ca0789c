/*
 * Requests camera, microphone and, when the platform asks for it, Bluetooth permission, and
 * reports one granted-or-denied outcome. Both public askPermissions overloads suspend on
 * _askPermissions. It first offers the whole list to the platform's batch request. Only when the
 * platform reports that it did not handle that request does it fall back to separate audio and
 * camera requests, whose answers askPermissionsCall combines. The _permissions list and the
 * isNotified flag are shared across calls and reset at the start of each request, so overlapping
 * requests overwrite each other's state.
 */
package io.evbenor.core.controllers

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class PermissionController(controller: IControllerContainer) :
    BaseController(controller), IPermissionController {

    /**
     * Returns a new list, so changes made by callers do not reach the list handed to the platform
     * request.
     */
    override val permissions: List<Permission>
        get() = _permissions.toList()

    /**
     * Refilled by each _askPermissions call with one entry per requested type, each marked as not
     * granted.
     */
    private val _permissions = arrayListOf<Permission>()

    // Guards against notifying the caller more than once per request
    private var isNotified = false

    override fun init() {
        super.init()
    }

    /**
     * The answer comes from the platform utilities, not from _permissions; the false flag only
     * fills the Permission constructor.
     */
    override fun isPermissionGranted(permissionType: PermissionType): Boolean {
        return controllerContainer.platformUtilsProvider.permissionUtils
            .isPermissionGranted(Permission(permissionType, false))
    }

    /**
     * Suspends until one of the two callbacks has run; the caller's callback runs before the
     * coroutine resumes, so code after this call already sees its effects.
     */
    override suspend fun askPermissions(
        audioEnabled: Boolean,
        videoEnabled: Boolean,
        onPermissionGranted: () -> Unit,
        onPermissionDenied: () -> Unit
    ) {
        suspendCoroutine<Unit> { continuation ->
            _askPermissions(
                audioEnabled,
                videoEnabled,
                {
                    onPermissionGranted()
                    continuation.resume(Unit)
                },
                {
                    onPermissionDenied()
                    continuation.resume(Unit)
                }
            )
        }
    }

    /**
     * Same flow without caller callbacks: the call returns true on grant and false on denial. On
     * the fallback path, enabling neither audio nor video also returns false.
     */
    override suspend fun askPermissions(
        audioEnabled: Boolean,
        videoEnabled: Boolean
    ): Boolean {
        return suspendCoroutine<Boolean> { continuation ->
            _askPermissions(
                audioEnabled,
                videoEnabled,
                { continuation.resume(true) },
                { continuation.resume(false) }
            )
        }
    }

    /**
     * Builds the request list, tries the batch request, then falls back. Example: with audio and
     * video enabled and no Bluetooth needed, the list is [CAMERA, MICROPHONE].
     */
    private fun _askPermissions(
        audioEnabled: Boolean,
        videoEnabled: Boolean,
        onPermissionGranted: () -> Unit,
        onPermissionDenied: () -> Unit
    ) {
        // Reset for requesting fresh permissions
        isNotified = false

        // Null means no answer yet. The callback lambdas capture these vars, so askPermissionsCall
        // receives whatever answers have arrived so far. Example: audio granted first gives (true,
        // null), which decides nothing; camera denied later gives (true, false), which ends in
        // denial.
        var audioPermission: Boolean? = null
        var videoPermission: Boolean? = null

        val permissionsToAsk = arrayListOf<PermissionType>()

        if (videoEnabled) permissionsToAsk.add(PermissionType.CAMERA)
        if (audioEnabled) permissionsToAsk.add(PermissionType.MICROPHONE)
        // Bluetooth is requested only through the batch path; the fallback below never asks for
        // it.
        if (controllerContainer.platformUtilsProvider.permissionUtils
                .shouldRequestBluetoothPermission()
        ) {
            permissionsToAsk.add(PermissionType.BLUETOOTH)
        }

        // Cleared first so entries from a previous request are not asked for again.
        _permissions.clear()
        permissionsToAsk.forEach { type ->
            _permissions.add(Permission(type, false))
        }

        // When isHandled is false, the platform did not process the batch and the fallback below
        // must produce the outcome; when it is true, only the batch callbacks report.
        val isHandled =
            controllerContainer.platformUtilsProvider.permissionUtils.askPermissions(
                _permissions,
                onPermissionsGranted = {
                    if (!isNotified) {
                        onPermissionGranted()
                        isNotified = true
                    }
                },
                onPermissionsDenied = {
                    if (!isNotified) {
                        onPermissionDenied()
                        isNotified = true
                    }
                }
            )

        if (!isHandled) {
            // Fallback path: audio and camera are requested independently, and each answer
            // re-evaluates the combined state.
            if (audioEnabled || videoEnabled) {
                if (audioEnabled) {
                    controllerContainer.platformUtilsProvider.permissionUtils.askAudioPermissions(
                        {
                            audioPermission = true
                            askPermissionsCall(
                                audioEnabled,
                                videoEnabled,
                                audioPermission,
                                videoPermission,
                                onPermissionGranted,
                                onPermissionDenied
                            )
                        },
                        {
                            audioPermission = false
                            askPermissionsCall(
                                audioEnabled,
                                videoEnabled,
                                audioPermission,
                                videoPermission,
                                onPermissionGranted,
                                onPermissionDenied
                            )
                        },
                    )
                }

                if (videoEnabled) {
                    controllerContainer.platformUtilsProvider.permissionUtils.askCameraPermissions(
                        {
                            videoPermission = true
                            askPermissionsCall(
                                audioEnabled,
                                videoEnabled,
                                audioPermission,
                                videoPermission,
                                onPermissionGranted,
                                onPermissionDenied
                            )
                        },
                        {
                            videoPermission = false
                            askPermissionsCall(
                                audioEnabled,
                                videoEnabled,
                                audioPermission,
                                videoPermission,
                                onPermissionGranted,
                                onPermissionDenied
                            )
                        }
                    )
                }
            } else {
                // Nothing is required, so askPermissionsCall goes straight to its denial branch.
                askPermissionsCall(
                    audioEnabled,
                    videoEnabled,
                    audioPermission,
                    videoPermission,
                    onPermissionGranted,
                    onPermissionDenied
                )
            }
        }
    }

    /**
     * Decides the outcome from the required flags and the answers collected so far. While a
     * required answer is still null it does nothing, so it may run several times before it
     * reports.
     */
    private fun askPermissionsCall(
        audioEnabled: Boolean,
        videoEnabled: Boolean,
        audioPermission: Boolean?,
        videoPermission: Boolean?,
        onPermissionGranted: () -> Unit,
        onPermissionDenied: () -> Unit
    ) {
        if (audioEnabled) {
            if (videoEnabled) {
                // A denial of one permission is not reported until the other has also answered.
                if (audioPermission != null && videoPermission != null) {
                    if (audioPermission && videoPermission) {
                        // Both audio and video permission has been granted
                        onPermissionGranted()
                    } else {
                        // Either audio permission or video permission has been denied
                        onPermissionDenied()
                    }
                }
            } else {
                // Only audio permission is required
                if (audioPermission != null) {
                    if (audioPermission) {
                        // Audio permission has been granted;
                        onPermissionGranted()
                    } else {
                        // Audio permission has been denied;
                        onPermissionDenied()
                    }
                }
            }
        } else {
            // Audio permission is not required
            if (videoEnabled) {
                if (videoPermission != null) {
                    if (videoPermission) {
                        // Video permission has been granted
                        onPermissionGranted()
                    } else {
                        // Video permission has been denied
                        onPermissionDenied()
                    }
                }
            } else {
                // Audio and/or Video permission is not required.
                onPermissionDenied()
            }
        }
    }

}
