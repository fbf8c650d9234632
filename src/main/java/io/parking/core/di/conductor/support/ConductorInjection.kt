/*
 * Reaches the application only through the controller's activity, so a controller must be attached
 * before it is injected.
 */
package io.parking.core.di.conductor.support

import com.bluelinelabs.conductor.Controller
import dagger.android.HasAndroidInjector

/**
 * Injects a Conductor controller from the application's injector, like AndroidSupportInjection
 * does for fragments. Controllers call it once, from onFirstViewCreated.
 */
object ConductorInjection {

    fun inject(controller: Controller) {
        // Fails with IllegalStateException when the controller is detached. The application must
        // also implement HasAndroidInjector, or the cast below throws.
        val application = controller.activity?.application
                ?: throw IllegalStateException("${controller.javaClass.name} is not attached to an activity")
        (application as HasAndroidInjector).androidInjector().inject(controller)
    }
}
