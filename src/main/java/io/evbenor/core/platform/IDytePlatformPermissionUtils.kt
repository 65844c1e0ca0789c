/*
 * Declares how the platform checks and requests permissions: callers test one or several
 * Permission values, or request a list and get a granted or denied callback.
 */
package io.evbenor.core.platform

import io.evbenor.core.controllers.Permission

interface IDytePlatformPermissionUtils {
    fun isPermissionGranted(permission: Permission): Boolean
    fun arePermissionsGranted(permissions: List<Permission>): Boolean
    fun askPermissions(
        permissions: List<Permission>,
        onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit
    ): Boolean
    /**
     * The camera, audio and Bluetooth helpers return false by default and never call either
     * callback, unless an implementation overrides them.
     */
    fun askCameraPermissions(
        onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit
    ): Boolean = false

    fun askAudioPermissions(
        onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit
    ): Boolean = false

    fun shouldRequestBluetoothPermission(): Boolean = false
}
