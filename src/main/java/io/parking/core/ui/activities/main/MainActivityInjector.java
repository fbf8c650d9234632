/*
 * Static setters that assign a MainRouter and an AppNavigator directly to MainActivity's router
 * and navigator fields, one field per call.
 */
package io.parking.core.ui.activities.main;

import io.parking.core.ui.navigation.AppNavigator;

public final class MainActivityInjector implements inject.Injector<MainActivity> {
    public static void injectRouter(MainActivity instance, MainRouter router) {
        instance.router = router;
    }

    public static void injectDispatcher(MainActivity instance, AppNavigator dispatcher) {
        instance.navigator = dispatcher;
    }
}
