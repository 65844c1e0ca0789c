// Stand-in for the maker's call-statistics reporter: the media objects it watches.
package io.evbenor.callstats.media

import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveProducer
import io.evbenor.media.hive.HiveTransport

/**
 * The media objects handed to the reporter to watch. The SDK passes [source] `true` and leaves
 * the second object, from the room-node path, null.
 */
class TransportFacade(val source: Boolean, val roomNodeTransport: Any?, val transport: HiveTransport)

class ProducerFacade(val source: Boolean, val roomNodeProducer: Any? = null, val producer: HiveProducer)

class ConsumerFacade(val source: Boolean, val roomNodeConsumer: Any? = null, val consumer: HiveConsumer)
