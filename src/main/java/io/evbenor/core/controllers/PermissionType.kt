/*
 * Enumerates the requestable permission kinds, each paired with a short display label.
 */
package io.evbenor.core.controllers

enum class PermissionType(val displayName: String) {
    CAMERA("Camera"), MICROPHONE("Mic"), STORAGE("Storage"), BLUETOOTH("Bluetooth")
}
