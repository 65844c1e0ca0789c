/*
 * Checks the Android platform utilities under Robolectric. getDiff turns the gap between two
 * timestamps into padded minutes and seconds, and throws on text that is not a timestamp. Storage
 * access is requested through the all-files-access settings screen, and the grant is noticed once
 * the app-ops mode changes. One activity, built with the test class, backs both the platform
 * utilities and the permission utilities.
 */
package io.evbenor.core.platform

import android.app.Activity
import android.app.AppOpsManager
import android.os.Looper
import android.provider.Settings
import io.evbenor.core.controllers.Permission
import io.evbenor.core.controllers.PermissionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowEnvironment
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class DyteAndroidPlatformTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val platform = DyteAndroidPlatformUtilsProvider(activity).platformUtils

    @Test
    fun diffIsMinutesAndSecondsPaddedAndUncapped() {
        assertEquals(
            "02:05",
            platform.getDiff("2026-01-01T10:00:00.000000Z", "2026-01-01T10:02:05.000000Z")
        )
        // 11:02:05 minus 10:00:00 is 1 h 2 min 5 s, shown as 62:05: minutes go past 59, and the
        // later time passed first still gives a positive gap.
        assertEquals(
            "62:05",
            platform.getDiff("2026-01-01T11:02:05.000000Z", "2026-01-01T10:00:00.000000Z")
        )
    }

    @Test(expected = Exception::class)
    fun diffRefusesTextThatIsNoTimestamp() {
        platform.getDiff("yesterday", "2026-01-01T10:00:00.000000Z")
    }

    /** Storage (all-files access) is asked for in system settings, and a grant there is seen. */
    @Test
    fun storageIsAskedInSettingsAndItsGrantSeen() {
        val appOps = shadowOf(activity.getSystemService(AppOpsManager::class.java))
        val allFiles = { mode: Int -> appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, activity.applicationInfo.uid, activity.packageName, mode) }
        // Starting from MODE_DEFAULT means all-files access is not yet granted when it is asked
        // for.
        allFiles(AppOpsManager.MODE_DEFAULT)
        ShadowEnvironment.addExternalDir("sdcard")
        val permissions = DyteAndroidPlatformUtilsProvider(activity).getPermissionUtils()
        var granted = false
        permissions.askPermissions(listOf(Permission(PermissionType.STORAGE, false)), { granted = true }, {})
        // generateSequence drains every started intent until the shadow returns null, so the
        // settings intent is found wherever it sits in the queue.
        assertTrue(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION in generateSequence { shadowOf(activity).nextStartedActivity }.map { it.action })
        allFiles(AppOpsManager.MODE_ALLOWED)
        // The grant only reaches the callback after the main looper's clock moves on, so the test
        // idles two seconds before checking it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(granted)
    }
}
