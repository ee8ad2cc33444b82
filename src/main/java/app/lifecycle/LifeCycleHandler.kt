package app.lifecycle

import app.events.EventPublisher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Publishes each lifecycle event as `onLifecycleEvent` {"event": ...}, in [scope]. */
class LifeCycleHandler(private val eventPublisher: EventPublisher, private val scope: CoroutineScope) : LifeCycleInterface {
    override fun dispatchEvent(event: String) {
        scope.launch { eventPublisher.publish("onLifecycleEvent", mapOf("event" to event)) }
    }
}
