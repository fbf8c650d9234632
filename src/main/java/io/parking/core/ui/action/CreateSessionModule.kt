/*
 * Registers injector factories for the create-session and zone-info controllers in
 * dagger-android's class-keyed map. It also builds the create-session view model and the SMS
 * display rules from the app's repositories. The two subcomponents declared below are installed
 * through this module, so their builders are available to its provider methods.
 */
package io.parking.core.ui.action

import dagger.Module
import dagger.Provides
import dagger.Subcomponent
import dagger.android.AndroidInjector
import dagger.multibindings.ClassKey
import dagger.multibindings.IntoMap
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.rate.RateRepository
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.space.SpaceRepository
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.vehicle.VehicleRepository
import io.parking.core.data.wallet.WalletRepository
import io.parking.core.data.zone.ZoneRepository
import io.parking.core.ui.features.sms.SmsDisplayRules
import io.parking.core.ui.login.email.UserPreferences
import io.parking.core.ui.scenes.zone.ZoneInfoController

/**
 * The create-session screen and the zone information it opens: their injectors, the screen's view
 * model and the SMS rules of the prompt that follows a checkout.
 */
@Module(subcomponents = [CreateSessionSubcomponent::class, ZoneInfoSubcomponent::class])
class CreateSessionModule {

    /**
     * Keyed by controller class, so the injector for that class is found by its key; the Builder
     * is itself an AndroidInjector.Factory, so it is returned as is.
     */
    @Provides @IntoMap @ClassKey(CreateSessionController::class)
    fun createSession(builder: CreateSessionSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(ZoneInfoController::class)
    fun zoneInfo(builder: ZoneInfoSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    /**
     * Unscoped, so a new view model is built for each injection; the repositories it takes come
     * from the enclosing graph.
     */
    @Provides
    fun zoneSelectViewModel(zones: ZoneRepository, vehicles: VehicleRepository, spaces: SpaceRepository,
                            rates: RateRepository, quotes: QuoteRepository, preferences: UserPreferences,
                            sessions: SessionRepository, settings: UserSettingsProvider, users: UserRepository,
                            cards: CardRepository, wallets: WalletRepository) =
        ZoneSelectViewModel(zones, vehicles, spaces, rates, quotes, preferences, sessions, preferences, settings,
            users, cards, wallets)

    /**
     * Also unscoped, so each request gets a new SmsDisplayRules.
     */
    @Provides
    fun smsDisplayRules(users: UserRepository, preferences: UserPreferences) = SmsDisplayRules(users, preferences)
}

/**
 * Injects CreateSessionController's members, and Dagger generates the Builder's implementation.
 */
@Subcomponent
interface CreateSessionSubcomponent : AndroidInjector<CreateSessionController> {
    @Subcomponent.Builder abstract class Builder : AndroidInjector.Builder<CreateSessionController>()
}

@Subcomponent
interface ZoneInfoSubcomponent : AndroidInjector<ZoneInfoController> {
    @Subcomponent.Builder abstract class Builder : AndroidInjector.Builder<ZoneInfoController>()
}
