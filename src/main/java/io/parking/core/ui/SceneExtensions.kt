/*
 * Thin wrappers that forward a Scene, its activity, an optional transition resource and a listener
 * to transition.
 */
package io.parking.core.ui

import android.app.Activity
import androidx.annotation.TransitionRes
import androidx.transition.Scene
import androidx.transition.Transition

/*
 * Scene.transition of Extensions.kt in the call forms the screens use.
 */

/** Enters the scene through the transition [transitionId] (none: at once). */
fun Scene.beginTransition(activity: Activity?, @TransitionRes transitionId: Int?, listener: Transition.TransitionListener? = null) =
        transition(activity, transitionId, listener)

/**
 * Passes no transition resource, so it behaves as beginTransition with a null id while keeping the
 * listener.
 */
fun Scene.goToScene(activity: Activity?, transitionListener: Transition.TransitionListener?) =
        transition(activity, null, transitionListener)
