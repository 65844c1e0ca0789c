package io.evbenor.core.listeners

import io.evbenor.core.controllers.DyteLivestreamData

/**
 * Live stream callbacks default to no-ops. onLiveStreamStateUpdate comes before the started, ended
 * and errored callbacks.
 */
interface DyteLiveStreamEventsListener : ExternalEventListener {
  /**
   * Starting and Ending report transitions in progress; Started and Ended follow when they
   * complete.
   */
  fun onLiveStreamStarting() {}

  fun onLiveStreamStarted() {}

  fun onLiveStreamEnding() {}

  fun onLiveStreamEnded() {}

  fun onLiveStreamErrored() {}

  fun onLiveStreamStateUpdate(data: DyteLivestreamData) {}

  fun onViewerCountUpdated(count: Int) {}
}
