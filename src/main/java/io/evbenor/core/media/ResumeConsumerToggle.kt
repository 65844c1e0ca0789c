/*
 * Forwards the toggle request to the socket handler, with the same body as the pause variant.
 */
package io.evbenor.core.media

import media.edge.ConsumerToggleRequest

internal suspend fun DyteHive.resumeConsumerToggle(req: ConsumerToggleRequest)
    = socketHandler.toggleConsumer(req)
