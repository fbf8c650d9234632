/*
 * Publishing and subscribing share one serialized processor.
 */
package io.parking.core.data.api

import io.reactivex.Flowable
import io.reactivex.processors.PublishProcessor

/**
 * The app-wide stream of [AuthorizationEvent]s; one instance is shared by the HTTP client and the
 * screens that react to a lost sign-in.
 */
class AuthorizationEventProvider {
    /**
     * Serialized, so the HTTP thread and the main thread can publish at the same time. Subscribers
     * get only the events sent after they subscribe.
     */
    private val events = PublishProcessor.create<AuthorizationEvent>().toSerialized()

    fun publish(event: AuthorizationEvent) = events.onNext(event)

    /**
     * A slow subscriber keeps only the latest pending event.
     */
    fun toFlowable(): Flowable<AuthorizationEvent> = events.onBackpressureLatest()
}
