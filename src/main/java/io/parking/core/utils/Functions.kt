package io.parking.core.utils

/** For a branch that deliberately does nothing. */
fun doNothing() = Unit
