/*
 * Forwards the toggle request to the hive's socket handler, returning its result.
 */
package io.evbenor.core.media

import media.edge.ConsumerToggleRequest

internal suspend fun DyteHive.pauseConsumerToggle(req: ConsumerToggleRequest)
    = socketHandler.toggleConsumer(req)
