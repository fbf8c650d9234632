/*
 * Static setters that place a ViewModelProvider.Factory and an OnBoardingPagerAdapter directly
 * into OnBoardingActivity's fields. Each call overwrites only its own field.
 */
package io.parking.core.ui.activities.onboarding;

import androidx.lifecycle.ViewModelProvider;

public final class OnBoardingActivityInjector implements inject.Injector<OnBoardingActivity> {
    public static void injectViewModelFactory(OnBoardingActivity instance, ViewModelProvider.Factory viewModelFactory) {
        instance.viewModelFactory = viewModelFactory;
    }

    public static void injectPagerAdapter(OnBoardingActivity instance, OnBoardingPagerAdapter pagerAdapter) {
        instance.pagerAdapter = pagerAdapter;
    }
}
