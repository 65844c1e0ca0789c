/*
 * Gathers the session's controllers, socket services, API client, tracer, feature flags and shared
 * participant and stage models behind one interface, so helpers and extension functions reach
 * every collaborator through a single reference. In this package, the media toggles read
 * selfController, and HiveUtilsProvider reads sfuUtils.
 */
package io.evbenor.core.controllers

import io.evbenor.core.chat.IChatController
import io.evbenor.core.controllers.polls.IPollsController
import io.evbenor.core.controllers.stage.BaseStageController
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.feat.DyteStage
import io.evbenor.core.featureflag.FeatureFlagService
import io.evbenor.core.host.IHostController
import io.evbenor.core.media.IDyteSFUUtils
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.network.IApiClient
import io.evbenor.core.observability.IDyteTracer
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.plugins.PluginsController
import io.evbenor.core.socket.IRoomNodeSocketService
import io.evbenor.core.socket.ISocketMessageResponseParser
import io.evbenor.core.socket.socketservice.SockratesSocketService
import io.evbenor.core.waitingroom.IWaitlistController

internal interface IControllerContainer {
    val participants: DyteRoomParticipants

    val stage: DyteStage

    /**
     * Typed on InternalEvents, which MediaInternalEvents implements, so the emitter only accepts
     * that event family and its subtypes.
     */
    val internalEventEmitter: EventEmitter<InternalEvents>

    val chatController: IChatController

    val participantController: ParticipantController

    val pollsController: IPollsController

    val metaController: IMetaController

    val selfController: SelfController

    val roomNodeController: IRoomNodeController

    val hostController: IHostController

    val apiClient: IApiClient

    val socketController: SocketController

    val sockratesSocketService: SockratesSocketService

    val roomNodeSocketService: IRoomNodeSocketService

    val socketMessageResponseParser: ISocketMessageResponseParser

    val platformUtilsProvider: IDytePlatformUtilsProvider

    val recordingController: IRecordingController

    val eventController: IEventController

    val connectionController: IConnectionController

    val permissionController: IPermissionController

    val mediaSoupController : IMediaSoupController

    /**
     * This is the only mutable member, so the stage controller can be replaced while the container
     * lives; read it at the point of use rather than caching the reference.
     */
    var stageController: BaseStageController

    /**
     * Declared as the general IDyteSFUUtils, but HiveUtilsProvider casts it to IDyteHive, which
     * fails if a different implementation sits here.
     */
    val sfuUtils: IDyteSFUUtils

    val liveStreamController: ILiveStreamController

    val waitlistController: IWaitlistController

    val tracer: IDyteTracer

    val pluginsController: PluginsController

    val featureFlagService: FeatureFlagService
}
