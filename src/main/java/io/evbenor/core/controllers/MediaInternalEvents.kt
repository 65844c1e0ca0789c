/*
 * An empty class that marks media events as InternalEvents and adds no members.
 */
package io.evbenor.core.controllers

import io.evbenor.core.events.InternalEvents

internal class MediaInternalEvents : InternalEvents
