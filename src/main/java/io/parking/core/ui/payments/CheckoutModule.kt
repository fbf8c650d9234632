/*
 * Dagger wiring for the checkout and add-time screens. The subcomponents declared here have their
 * builders placed in the class-keyed injector-factory map by CheckoutModule, and the module builds
 * the checkout-side view models from the repositories. Only PaymentResultViewModel is scoped.
 * Every other provider makes a new object on each request, so each injected CheckoutViewModel gets
 * its own PromptCoordinator.
 */
package io.parking.core.ui.payments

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
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.wallet.WalletRepository
import io.parking.core.ui.action.PromptCoordinator
import io.parking.core.ui.addtime.AddTimeController
import io.parking.core.ui.addtime.AddTimeFragment
import io.parking.core.ui.addtime.RateViewModel
import io.parking.core.ui.features.sms.SmsDisplayRules
import io.parking.core.ui.review.AppReviewViewModel
import javax.inject.Singleton

@Subcomponent
interface ConfirmPaymentSubcomponent : AndroidInjector<ConfirmPaymentFragment> {
    @Subcomponent.Builder
    abstract class Builder : AndroidInjector.Builder<ConfirmPaymentFragment>()
}

@Subcomponent
interface WalletFragmentSubcomponent : AndroidInjector<WalletFragment> {
    @Subcomponent.Builder
    abstract class Builder : AndroidInjector.Builder<WalletFragment>()
}

@Subcomponent
interface AddTimeControllerSubcomponent : AndroidInjector<AddTimeController> {
    @Subcomponent.Builder
    abstract class Builder : AndroidInjector.Builder<AddTimeController>()
}

@Subcomponent
interface AddTimeFragmentSubcomponent : AndroidInjector<AddTimeFragment> {
    @Subcomponent.Builder
    abstract class Builder : AndroidInjector.Builder<AddTimeFragment>()
}

/**
 * Checkout (confirm payment, wallet purchase) and add time.
 */
@Module(subcomponents = [ConfirmPaymentSubcomponent::class, WalletFragmentSubcomponent::class,
    AddTimeControllerSubcomponent::class, AddTimeFragmentSubcomponent::class])
class CheckoutModule {

    /**
     * The ClassKey must be the exact class that is injected; the builder is returned as a factory
     * because AndroidInjector.Builder implements AndroidInjector.Factory.
     */
    @Provides @IntoMap @ClassKey(ConfirmPaymentFragment::class)
    fun confirmPayment(builder: ConfirmPaymentSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(WalletFragment::class)
    fun walletFragment(builder: WalletFragmentSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(AddTimeController::class)
    fun addTimeController(builder: AddTimeControllerSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(AddTimeFragment::class)
    fun addTimeFragment(builder: AddTimeFragmentSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    /** One instance app-wide: the result of a payment made in one activity is read in another. */
    @Provides @Singleton
    fun paymentResultViewModel() = PaymentResultViewModel()

    /**
     * Unscoped, so the coordinator a CheckoutViewModel receives is used by no other injection, and
     * the checkoutState it publishes belongs to that view model alone.
     */
    @Provides
    fun promptCoordinator(smsDisplayRules: SmsDisplayRules, appReview: AppReviewViewModel) =
            PromptCoordinator(smsDisplayRules, appReview)

    /**
     * The prompts argument comes from promptCoordinator above, so it is a new coordinator every
     * time a CheckoutViewModel is built.
     */
    @Provides
    fun checkoutViewModel(quotes: QuoteRepository, cards: CardRepository, sessions: SessionRepository,
                          wallets: WalletRepository, users: UserRepository, settings: UserSettingsProvider,
                          prompts: PromptCoordinator) =
            CheckoutViewModel(quotes, cards, sessions, wallets, users, settings, prompts)

    /**
     * PaymentMethodViewModel here is a different type from the PaymentMethodsViewModel provided by
     * PaymentMethodsModule.
     */
    @Provides
    fun paymentMethodViewModel(quotes: QuoteRepository, cards: CardRepository, users: UserRepository,
                               settings: UserSettingsProvider) =
            PaymentMethodViewModel(quotes, cards, users, settings)

    /**
     * RateViewModel, from the addtime package, is built here beside the add-time screens, from
     * rates, quotes and sessions.
     */
    @Provides
    fun rateViewModel(rates: RateRepository, quotes: QuoteRepository, sessions: SessionRepository) =
            RateViewModel(rates, quotes, sessions)
}
