package io.evbenor.core.socket.socketservice

/**
 * Thrown when a socket-service request gets no reply within the client's timeout.
 */
class ResponseTimeoutException(message: String) : Exception(message)
