/*
 * Puts AndroidInjector factories into the class-keyed multibinding map that dagger.android reads
 * when a fragment, controller or service asks to be injected. Two factories are subcomponent
 * builders. The notification service's factory is built by hand from a checked-in members
 * injector. The module also provides the quick-park and history-detail view models. Their provider
 * methods are unscoped, so each injection gets a new instance.
 */
package io.parking.core.ui.quickpark

import dagger.Module
import dagger.Provides
import dagger.Subcomponent
import dagger.android.AndroidInjector
import dagger.multibindings.ClassKey
import dagger.multibindings.IntoMap
import io.parking.core.appconfig.AppSettingsRepository
import io.parking.core.data.SchedulerPool
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.session.ActiveSessionNotificationService
import io.parking.core.data.session.ActiveSessionNotificationService_MembersInjector
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.user.UserRepository
import io.parking.core.data.zone.ZoneRepository
import io.parking.core.ui.actions.HistoryDetailController
import io.parking.core.ui.actions.HistoryDetailViewModel
import io.parking.core.ui.login.email.UserPreferences
import javax.inject.Provider

/**
 * Injection of the active sessions page, the session detail and the session notification service
 * (the latter through its checked-in members injector).
 */
@Module(subcomponents = [ActiveSessionsModule.ActiveSessionsSubcomponent::class, ActiveSessionsModule.HistoryDetailSubcomponent::class])
class ActiveSessionsModule {

    /**
     * One subcomponent is created per injected fragment. Its Builder is the factory bound below.
     */
    @Subcomponent
    interface ActiveSessionsSubcomponent : AndroidInjector<ActiveSessionsFragment> {
        @Subcomponent.Builder
        abstract class Builder : AndroidInjector.Builder<ActiveSessionsFragment>()
    }

    @Subcomponent
    interface HistoryDetailSubcomponent : AndroidInjector<HistoryDetailController> {
        @Subcomponent.Builder
        abstract class Builder : AndroidInjector.Builder<HistoryDetailController>()
    }

    /**
     * AndroidInjector.Builder implements AndroidInjector.Factory, so the builder is returned as
     * the factory unchanged.
     */
    @Provides @IntoMap @ClassKey(ActiveSessionsFragment::class)
    fun activeSessions(builder: ActiveSessionsSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(HistoryDetailController::class)
    fun historyDetail(builder: HistoryDetailSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    /**
     * Uses no subcomponent. The factory takes the four dependencies as Providers and resolves them
     * only when a service is injected.
     */
    @Provides @IntoMap @ClassKey(ActiveSessionNotificationService::class)
    fun notificationService(
        sessions: Provider<SessionRepository>,
        settings: Provider<AppSettingsRepository>,
        schedulers: Provider<SchedulerPool>,
        authorizationEvents: Provider<AuthorizationEventProvider>
    ): AndroidInjector.Factory<*> = AndroidInjector.Factory<ActiveSessionNotificationService> {
        // Each injection creates a fresh members injector from the providers and sets the
        // service's fields directly.
        AndroidInjector { service ->
            ActiveSessionNotificationService_MembersInjector.create(sessions, settings, schedulers, authorizationEvents).injectMembers(service)
        }
    }

    /**
     * Unscoped, so every injection site gets its own QuickParkViewModel.
     */
    @Provides
    fun quickParkViewModel(
        sessions: SessionRepository,
        quotes: QuoteRepository,
        preferences: UserPreferences,
        zones: ZoneRepository,
        settings: AppSettingsRepository
    ) = QuickParkViewModel(sessions, quotes, preferences, zones, settings)

    /**
     * Also unscoped: each request builds a new HistoryDetailViewModel.
     */
    @Provides
    fun historyDetailViewModel(sessions: SessionRepository, users: UserRepository, preferences: UserPreferences) =
        HistoryDetailViewModel(sessions, users, preferences)
}
