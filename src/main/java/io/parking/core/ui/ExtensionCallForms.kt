package io.parking.core.ui

import android.app.Activity
import androidx.annotation.TransitionRes
import androidx.transition.Scene
import androidx.transition.Transition
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/*
 * Helpers of Extensions.kt in the call forms the screens use.
 */

fun CompositeDisposable.addDisposable(disposable: Disposable?) = plusAssign(disposable)

fun addDisposable(compositeDisposable: CompositeDisposable, disposable: Disposable?) =
        compositeDisposable.plusAssign(disposable)

/** Enters the scene through the transition [transitionId] (none: at once). */
fun Scene.beginTransition(activity: Activity?, @TransitionRes transitionId: Int?, listener: Transition.TransitionListener? = null) =
        transition(activity, transitionId, listener)

fun Scene.goToScene(activity: Activity?, transitionListener: Transition.TransitionListener?) =
        transition(activity, null, transitionListener)
