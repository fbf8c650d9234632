package io.parking.core.ui.format

/*
 * ConsumableEvent's accessors in the property forms the view models and screens use.
 */

/** The content, the first time only. */
val <T> ConsumableEvent<T>.contentIfNotHandled: T? get() = consume()

/** The content, even when already handled. */
val <T> ConsumableEvent<T>.content: T? get() = peekContent()
