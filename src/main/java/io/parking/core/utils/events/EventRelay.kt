package io.parking.core.utils.events

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** Relays posted events to whoever subscribes to [events]. */
class EventRelay<T : Any> {
    private val subject = PublishSubject.create<T>()

    val events: Observable<T> = subject

    fun post(event: T) = subject.onNext(event)
}
