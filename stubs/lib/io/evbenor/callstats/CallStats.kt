// Stand-in for the maker's call-statistics reporter: takes the registrations and events, sends
// nothing.
package io.evbenor.callstats

import io.evbenor.callstats.media.ConsumerFacade
import io.evbenor.callstats.media.ProducerFacade
import io.evbenor.callstats.media.TransportFacade
import io.evbenor.callstats.models.AuthPayload

/**
 * Reports a call's media statistics and events. This stand-in has no reporting service: every
 * call is accepted and nothing is collected or sent.
 */
class CallStats {
    fun authenticate(payload: AuthPayload) {}

    fun startPingStats(intervalMillis: Long) {}

    fun stopPingStats() {}

    fun sendDisconnectEvent() {}

    fun sendAudioToggleEvent(enabled: Boolean) {}

    fun sendVideoToggleEvent(enabled: Boolean) {}

    fun registerProducingTransport(transport: TransportFacade) {}

    fun registerConsumingTransport(transport: TransportFacade) {}

    fun registerProducer(producer: ProducerFacade) {}

    fun registerConsumer(consumer: ConsumerFacade) {}

    fun registerProducerListenerOnTransportClose(producer: ProducerFacade) {}

    fun registerConsumerListenerOnTransportClose(consumer: ConsumerFacade) {}
}
