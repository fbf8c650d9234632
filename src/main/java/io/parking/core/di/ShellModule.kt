/*
 * Wires the start, sign-in and pager screens into the injector map that dagger-android dispatches
 * on. Splash, pager, splash controller and screen fragment each get a subcomponent builder.
 * ControllerActivity and OnBoardingActivity instead get hand-written factories that first run
 * BaseActivityInjector and then set their own fields through their members injectors. The view
 * models for auto sign-in, the pager and both login screens are unscoped, so each request builds a
 * new one over the app's singletons.
 */
package io.parking.core.di

import android.content.SharedPreferences
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import dagger.Module
import dagger.Provides
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.support.DaggerAppCompatActivity_MembersInjector
import dagger.multibindings.ClassKey
import dagger.multibindings.IntoMap
import io.parking.core.appconfig.AppSettingsRepository
import io.parking.core.appconfig.UpdateChecker
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.TokenClient
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.secure.EncryptedPrefs
import io.parking.core.ui.activities.SplashActivity
import io.parking.core.ui.activities.SplashActivitySubcomponent
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivityInjector
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.core.ui.activities.onboarding.OnBoardingActivityInjector
import io.parking.core.ui.activities.onboarding.OnBoardingPagerAdapter
import io.parking.core.ui.base.BaseActivity
import io.parking.core.ui.base.LoadingFragmentInjector
import io.parking.core.ui.fragment.FragmentSubcomponent
import io.parking.core.ui.fragment.ScreenFragment
import io.parking.core.ui.login.email.EmailLoginViewModel
import io.parking.core.ui.login.email.PhoneLoginViewModel
import io.parking.core.ui.login.email.UserPreferences
import io.parking.core.ui.navigation.AppNavigator
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.ui.scenes.pager.PagerActivitySubcomponent
import io.parking.core.ui.scenes.pager.PagerViewModel
import io.parking.core.ui.upgrade.AutoLoginViewModel
import io.parking.core.ui.upgrade.SplashController
import io.parking.core.ui.upgrade.SplashControllerSubcomponent
import io.parking.core.utils.crashreporting.CrashlyticsCrashReporter
import javax.inject.Inject
import javax.inject.Provider

/**
 * Start, sign-in and the main screen. ControllerActivity and OnBoardingActivity are injected
 * through their checked-in field injectors.
 */
@Module(subcomponents = [SplashActivitySubcomponent::class, PagerActivitySubcomponent::class,
    SplashControllerSubcomponent::class, FragmentSubcomponent::class])
class ShellModule {

    /**
     * Each IntoMap entry is keyed by the exact class, so a subclass of SplashActivity would find
     * no injector here.
     */
    @Provides @IntoMap @ClassKey(SplashActivity::class)
    fun splashActivity(builder: SplashActivitySubcomponent.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(PagerActivity::class)
    fun pagerActivity(builder: PagerActivitySubcomponent.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(SplashController::class)
    fun splashController(builder: SplashControllerSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(ScreenFragment::class)
    fun screenFragment(builder: FragmentSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    /**
     * The navigator is taken through a Provider and fetched on each injection. Since AppNavigator
     * is a singleton, every ControllerActivity gets the same dispatcher.
     */
    @Provides @IntoMap @ClassKey(ControllerActivity::class)
    fun controllerActivity(base: BaseActivityInjector, navigator: Provider<AppNavigator>): AndroidInjector.Factory<*> =
            AndroidInjector.Factory<ControllerActivity> {
                // The base fields go first, so the activity's injectors and preferences are set
                // before its own dispatcher.
                AndroidInjector { activity ->
                    base.inject(activity)
                    ControllerActivityInjector.injectDispatcher(activity, navigator.get())
                }
            }

    @Provides @IntoMap @ClassKey(OnBoardingActivity::class)
    fun onBoardingActivity(base: BaseActivityInjector, email: Provider<EmailLoginViewModel>,
                           phone: Provider<PhoneLoginViewModel>): AndroidInjector.Factory<*> =
            AndroidInjector.Factory<OnBoardingActivity> {
                AndroidInjector { activity ->
                    base.inject(activity)
                    // A factory is made per injection. EmailLoginViewModel gets a new instance
                    // from its provider, and any other requested class is answered with a
                    // PhoneLoginViewModel.
                    OnBoardingActivityInjector.injectViewModelFactory(activity, object : ViewModelProvider.Factory {
                        // The cast is unchecked because the when yields one of two concrete view
                        // models for a generic T.
                        @Suppress("UNCHECKED_CAST")
                        override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
                            EmailLoginViewModel::class.java -> email.get()
                            else -> phone.get()
                        } as T
                    })
                    // A new pager adapter per injection, bound to this activity's support fragment
                    // manager.
                    OnBoardingActivityInjector.injectPagerAdapter(activity, OnBoardingPagerAdapter(activity.supportFragmentManager))
                }
            }

    /** The fields every activity gets, set through the checked-in BaseActivity injector. */
    class BaseActivityInjector @Inject constructor(
            private val androidInjector: DispatchingAndroidInjector<Any>,
            private val fragmentInjector: DispatchingAndroidInjector<Fragment>,
            private val preferences: SharedPreferences) {
        /**
         * Sets the BaseActivity fields shared by all activities: the general injector, the
         * fragment injector and the shared preferences. Both hand-built factories above call this
         * first.
         */
        fun inject(activity: BaseActivity) {
            // Sets the injector that DaggerAppCompatActivity returns from androidInjector().
            DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(activity, androidInjector)
            LoadingFragmentInjector.injectAndroidInjector(activity, fragmentInjector)
            LoadingFragmentInjector.injectSharedPreferences(activity, preferences)
        }
    }

    /**
     * Unscoped: each request builds a new AutoLoginViewModel over the singleton TokenClient and
     * EncryptedPrefs, plus new repositories and a new AuthClient.
     */
    @Provides
    fun autoLoginViewModel(settings: AppSettingsRepository, terms: TermsAndConditionsRepository, updateChecker: UpdateChecker,
                           authClient: AuthClient, tokenClient: TokenClient, securePreferences: EncryptedPrefs) =
            AutoLoginViewModel(settings, terms, updateChecker, authClient, tokenClient, securePreferences)

    /**
     * Gets the singleton authorization event provider, the same one that ApiClient and AuthClient
     * are given.
     */
    @Provides
    fun pagerViewModel(events: AuthorizationEventProvider, preferences: UserPreferences, settings: AppSettingsRepository) =
            PagerViewModel(events, preferences, settings)

    @Provides
    fun emailLoginViewModel(authClient: AuthClient, settings: UserSettingsProvider, preferences: UserPreferences,
                            crashReporter: CrashlyticsCrashReporter) =
            EmailLoginViewModel(authClient, settings, preferences, crashReporter)

    /**
     * Receives the same EncryptedPrefs singleton as AutoLoginViewModel, so both read one legacy
     * store.
     */
    @Provides
    fun phoneLoginViewModel(authClient: AuthClient, legacy: EncryptedPrefs, settings: UserSettingsProvider,
                            preferences: UserPreferences, crashReporter: CrashlyticsCrashReporter) =
            PhoneLoginViewModel(authClient, legacy, settings, preferences, crashReporter)
}
