/*
 * Collects log entries in a shared in-memory queue and uploads them in batches through the
 * controller's API client. Each logging call prints when debuggable, then passes the entry to the
 * controller's serialScope. There it is stamped with an id and timestamp and queued. init must run
 * first: it binds the controller, builds the meeting metadata that every upload carries, and
 * starts a loop that flushes every 7 seconds. The queue is also flushed early past 500 entries or
 * on pushAllNow, and a batch whose upload throws stays queued for the next flush.
 */
package io.evbenor.core.observability

import defaults.BuildKonfig
import io.evbenor.core.controllers.Controller
import io.evbenor.core.network.BaseApiService
import io.ktor.utils.io.core.toByteArray
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString

object DyteLogger {
    private lateinit var meetingMetaData: MeetingMetaData

    /**
     * Copy-on-write: each meeting's serialScope adds and flushes here, and a flush iterates a
     * snapshot, so a log added on another meeting's thread cannot break it.
     */
    private val logs = CopyOnWriteArrayList<DyteLog>()
    /**
     * Incremented in postLog, so ids rise in the order entries are queued.
     */
    private var logId = 0

    /**
     * Null until init; while null, log only prints, and pushAllNow and setPostInitInfo do nothing.
     */
    private var controller: Controller? = null

    /**
     * Never returns on its own; it ends only when the coroutine running it is cancelled.
     */
    private suspend fun startTimerContinuous(tickInMillis: Long) {
        while (true) {
            processLogs()
            delay(tickInMillis)
        }
    }

    private suspend fun processLogs(shouldPushAll: Boolean = false) {

        // Oldest 500 entries by default, e.g. 620 queued sends 500 now and 120 on the next tick;
        // shouldPushAll sends all of them in one request.
        val logsToBeProcessed: List<DyteLog> = logs.take(if (shouldPushAll) Int.MAX_VALUE else 500)

        if (logsToBeProcessed.isEmpty()) return

        runCatching {
            val request = PostDyteLogs(meetingMetaData, logsToBeProcessed.map {
                it.asMap()
            }, "mobile-core")

            val requestString = BaseApiService.json.encodeToString(request)

            val sizeInBytes = requestString.toByteArray().size
            // Integer division rounds down: 153,700 bytes gives 150 KB and is sent whole, while
            // 154,624 bytes gives 151 KB and is filtered.
            val sizeInKB = sizeInBytes / 1024

            // Payload too large: only warnings and errors are sent
            val newPayload = if (sizeInKB > 150) {
                // Dropped info and debug entries stay in logsToBeProcessed, so the removeAll below
                // clears them from logs as well.
                PostDyteLogs(meetingMetaData, logsToBeProcessed.filter {
                    (it.level == LogSeverity.warn || it.level == LogSeverity.error)
                }.map {
                    it.asMap()
                }, "mobile-core")
            } else {
                request
            }
            controller?.apiClient?.uploadLogs(newPayload)

        }.onFailure {
            // Returning before removeAll leaves the batch queued, so the next flush resends it.
            return
        }

        runCatching {
            logs.removeAll(logsToBeProcessed)
        }.onFailure {

        }
    }

    internal fun init(controller: Controller) {
        this.controller = controller
        val meta = controller.metaController
        val util = controller.platformUtilsProvider.getPlatformUtils()

        // Metadata is built before the timer starts in the same coroutine, so the first flush
        // always finds it initialised.
        controller.serialScope.launch {
            meetingMetaData = MeetingMetaData(
                peerId = meta.peerId,
                meetingId = meta.roomName,
                organizationId = meta.orgId,
                sdkVersion = BuildKonfig.sdkVersion,
                isGuest = true,
                deviceDetails = util.getDeviceInfo(),
                deviceModel = util.getDeviceModel(),
                deviceType = util.getDeviceType(),
                sdkType = util.getSdkType(),
                deviceBattery = util.getBatteryLevel(),
                deviceOsVersion = util.getOsVersion()
            )

            startTimerContinuous(7000)
        }
    }


    fun info(message: String, attr: Map<String, String>? = null) = log(
        message, LogSeverity.info, attr
    )

    fun warn(message: String, attr: Map<String, String>? = null) = log(
        message, LogSeverity.warn, attr
    )

    /**
     * cause.message may be null, which is why log takes nullable attribute values.
     */
    fun warn(message: String, cause: Throwable) {
        log(
            message, LogSeverity.warn, attr = mapOf(
                "error.message" to cause.message,
                "error.stack" to cause.stackTraceToString(),
                "error.isException" to "true"
            )
        )
    }


    fun error(message: String, attr: Map<String, String>? = null) = log(
        message, LogSeverity.error, attr
    )

    fun error(message: String, cause: Throwable) {
        log(
            message, LogSeverity.error, attr = mapOf(
                "error.message" to cause.message,
                "error.stack" to cause.stackTraceToString(),
                "error.isException" to "true"
            )
        )
    }


    fun debug(message: String, attr: Map<String, String>? = null) = log(
        message, LogSeverity.debug, attr
    )

    fun debug(message: String, cause: Throwable) {
        log(
            message, LogSeverity.debug, attr = mapOf(
                "error.message" to cause.message,
                "error.stack" to cause.stackTraceToString(),
                "error.isException" to "true"
            )
        )
    }


    @Synchronized
    private fun log(
        message: String, severity: LogSeverity, attr: Map<String, String?>? = null
    ) {
        if (BuildKonfig.debuggable) {
            println("dytelog:: $severity $message")
        }

        // With no controller the entry is dropped after any println.
        controller?.let {
            it.serialScope.launch {
                it.postLog(message, severity, attr)
            }
        }
    }

    private suspend fun Controller.postLog(
        message: String, severity: LogSeverity, attr: Map<String, String?>?
    ) {

        val logAttr = mutableMapOf<String, String?>()
        logAttr["message"] = message
        // Added after "message", so an attr key "message" replaces the text passed in.
        attr?.let { logAttr.putAll(it) }

        val id = logId++
        val log = DyteLog(
            severity, System.currentTimeMillis(), id, logAttr
        )

        logs.add(log)

        // Early flush: queuing the 501st entry sends the oldest 500 without waiting for the timer.
        if (logs.size > 500) {
            processLogs()
        }
    }

    fun pushAllNow() {
        controller?.serialScope?.launch {
            processLogs(true)
        }
    }

    fun setPostInitInfo(organizationId: String, roomName: String) {

        controller?.serialScope?.launch {
            // Needs init's coroutine to have set meetingMetaData first; later uploads carry these
            // values.
            meetingMetaData.organizationId = organizationId

            meetingMetaData.meetingId = roomName
        }
    }
}
