package io.evbenor.core.platform

import android.app.Activity
import io.evbenor.webrtc.ApplicationContextHolder

/**
 * The provider an Android app hands to DyteMobileClient for its Activity: platform and permission
 * utilities, local media over DyteCommonMediaUtils, VideoView factories and plugin web views.
 */
class DyteAndroidPlatformUtilsProvider(private val activity: Activity) : IDytePlatformUtilsProvider {
    private val platformUtils: IDytePlatformUtils
    private val permissionUtils: IDytePlatformPermissionUtils
    private val mediaUtils: IDyteMediaUtils
    private val videoUtils: IDyteVideoUtils

    init {
        // The media engine reads the application context when it captures from a device.
        ApplicationContextHolder.context = activity.applicationContext
        // DyteAndroidPlatform gets this provider while permission, media and video utils are still
        // unset. It must not call those getters while it is being constructed.
        platformUtils = DyteAndroidPlatform(activity, this)
        permissionUtils = DyteAndroidPlatformPermissions(activity)
        // Holds the application context, not the Activity, so the media utils do not keep the
        // Activity alive.
        mediaUtils = DyteAndroidMediaUtils(activity.applicationContext)
        videoUtils = DyteAndroidVideoUtils(activity)
    }

    override fun getPlatformUtils(): IDytePlatformUtils = platformUtils

    override fun getMediaUtils(): IDyteMediaUtils = mediaUtils

    override fun getVideoUtils(): IDyteVideoUtils = videoUtils

    override fun getPermissionUtils(): IDytePlatformPermissionUtils = permissionUtils

    override fun createWebView(): IDyteWebView = DyteAndroidWebView(activity)
}
