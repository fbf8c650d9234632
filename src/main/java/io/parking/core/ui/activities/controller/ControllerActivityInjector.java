/*
 * Sets ControllerActivity's mainNavigationEventHandler field directly to the given AppNavigator.
 */
package io.parking.core.ui.activities.controller;

import io.parking.core.ui.navigation.AppNavigator;

public final class ControllerActivityInjector implements inject.Injector<ControllerActivity> {
    public static void injectDispatcher(ControllerActivity instance, AppNavigator dispatcher) {
        instance.mainNavigationEventHandler = dispatcher;
    }
}
