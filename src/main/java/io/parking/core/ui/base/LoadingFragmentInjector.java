/*
 * Static setters that store a fragment DispatchingAndroidInjector and a SharedPreferences instance
 * directly in a BaseActivity's fields. The class is typed on BaseActivity, so an instance of any
 * subclass is accepted.
 */
package io.parking.core.ui.base;

import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import dagger.android.DispatchingAndroidInjector;

public final class LoadingFragmentInjector implements inject.Injector<BaseActivity> {
    public static void injectAndroidInjector(BaseActivity instance, DispatchingAndroidInjector<Fragment> androidInjector) {
        instance.androidInjector = androidInjector;
    }

    public static void injectSharedPreferences(BaseActivity instance, SharedPreferences sharedPreferences) {
        instance.sharedPreferences = sharedPreferences;
    }
}
