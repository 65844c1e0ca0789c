@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package io.evbenor.core.controllers

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Holds the state for resuming completeJoinRoom. The spill fields keep its locals alive across
 * suspension points.
 */
private class CompleteJoinRoomContinuation(val controller: HiveController, completion: Continuation<Any?>?) :
    ContinuationImpl(completion) {
    var spill0: Any? = null
    var spill1: Any? = null
    var spill2: Any? = null

    var result: Any? = null
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The high bit marks the call as a resumption of the suspended state machine
        label = label or Integer.MIN_VALUE
        // The cast lets completeJoinRoom be called with this object as its continuation.
        @Suppress("UNCHECKED_CAST")
        return (controller::completeJoinRoom as (Continuation<Any?>) -> Any?)(this)
    }
}
