package io.evbenor.core.feat

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.controllers.stage.BaseStageController
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import kotlinx.coroutines.launch

/**
 * Public handle on the meeting's stage. Actions return at once and run later on the stage
 * controller's scope; reads go to the controller each time.
 */
class DyteStage internal constructor(private val controller: IControllerContainer) {

    /**
     * Read fresh on every call, since the container's stage controller can be replaced.
     */
    private val stageController: BaseStageController
        get() = controller.stageController

    /**
     * Participants who asked to join the stage and wait for a host's answer.
     */
    val accessRequests: List<DyteJoinedMeetingParticipant>
        get() = stageController.accessRequests

    val viewers: List<DyteJoinedMeetingParticipant>
        get() = stageController.viewers

    /**
     * The local user's own stage status.
     */
    val stageStatus: StageStatus
        get() = controller.selfController.self.stageStatus

    /**
     * Returns at once. The request runs later, so reading stageStatus straight afterwards can
     * still show the old value.
     */
    fun requestAccess() = launchOnStage { it.requestAccess() }

    fun cancelRequestAccess() = launchOnStage { it.cancelRequestAccess() }

    fun grantAccess(id: String) = launchOnStage { it.grantAccess(id) }

    fun grantAccessAll() = launchOnStage { it.grantAccessAll() }

    fun denyAccess(id: String) = launchOnStage { it.denyAccess(id) }

    fun denyAccessAll() = launchOnStage { it.denyAccessAll() }

    fun join() = launchOnStage { it.join() }

    fun leave() = launchOnStage { it.leave() }

    fun kick(id: String) = launchOnStage { it.kick(id) }

    /**
     * Runs the action on the scope of the stage controller current at call time.
     */
    private fun launchOnStage(action: suspend (BaseStageController) -> Unit) {
        // Captured once, so the action runs on the same controller whose scope launches it, even
        // if the container replaces it before the coroutine starts.
        val stageController = controller.stageController
        // Failures surface in that scope, not to the caller, who has already returned.
        stageController.scope.launch { action(stageController) }
    }
}
