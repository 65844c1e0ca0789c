/*
 * Suspending shortcut that resumes a Hive consumer through its resume call.
 */
package io.evbenor.core.media

import io.evbenor.media.hive.HiveConsumer

internal suspend fun HiveConsumer.resumeConsumer() = resume()
