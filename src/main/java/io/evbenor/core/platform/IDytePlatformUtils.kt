/*
 * Declares the host services the core relies on: clock and time formatting, unique identifiers,
 * application and activity handles, OS and device descriptors, file reads, URL encoding, crash
 * listening and posting work to the main thread.
 */
package io.evbenor.core.platform

import android.net.Uri

interface IDytePlatformUtils {
    val currentTime: Long
    fun getUuid(): String
    fun printThread(desc: String? = null)
    /**
     * Both context getters return Any, so callers must cast to the Android type they need.
     */
    fun getAndroidApplicationContext(): Any
    fun getActivity(): Any
    fun getDiff(startTime: String, endTime: String): String
    fun getUtcTimeNow(): String
    fun getUserDisplayableTime(time: Long): String
    fun getFileContent(filePath: String): ByteArray

    fun listenForCrashes()
    fun getOsName(): String
    fun getOsVersion(): String
    fun getDeviceInfo(): String
    fun getDeviceModel(): String
    fun getDeviceType(): String
    fun getSdkType(): String
    fun getBatteryLevel(): String

    fun getUrlEncodedString(stringToEncode: String): String

    fun getPlatformFile(path: String): PlatformFile?
    fun getPlatformFile(uri: Uri): PlatformFile?
    fun runOnMainThread(runnable: () -> Unit)
}
