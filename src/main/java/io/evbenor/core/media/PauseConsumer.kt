/*
 * Suspending shortcut that pauses a Hive consumer through its pause call.
 */
package io.evbenor.core.media

import io.evbenor.media.hive.HiveConsumer

internal suspend fun HiveConsumer.pauseConsumer() = pause()
