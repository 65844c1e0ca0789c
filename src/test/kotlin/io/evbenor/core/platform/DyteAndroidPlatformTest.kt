package io.evbenor.core.platform

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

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
        assertEquals(
            "62:05",
            platform.getDiff("2026-01-01T11:02:05.000000Z", "2026-01-01T10:00:00.000000Z")
        )
    }

    @Test(expected = Exception::class)
    fun diffRefusesTextThatIsNoTimestamp() {
        platform.getDiff("yesterday", "2026-01-01T10:00:00.000000Z")
    }
}
