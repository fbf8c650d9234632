/*
 * Dagger wiring for the payment-method screens. Each controller or fragment has its own
 * subcomponent, and the module puts that subcomponent's builder into a multibound map from class
 * to AndroidInjector.Factory. This is the form dagger.android dispatching injection looks up by
 * the class being injected. The view-model providers carry no scope, so every injection builds a
 * new instance over the repositories in the graph.
 */
package io.parking.core.ui.payment

import dagger.Module
import dagger.Provides
import dagger.Subcomponent
import dagger.android.AndroidInjector
import dagger.multibindings.ClassKey
import dagger.multibindings.IntoMap
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.wallet.WalletRepository
import io.parking.core.ui.account.paypal.EditPayPalFragment
import io.parking.core.ui.account.paypal.EditPayPalSubcomponent
import io.parking.core.ui.account.paypal.EditPayPalViewModel
import io.parking.core.ui.account.wallet.EditWalletFragment
import io.parking.core.ui.account.wallet.EditWalletSubcomponent
import io.parking.core.ui.account.wallet.EditWalletViewModel
import io.parking.core.ui.account.wallet.WalletHistoryController
import io.parking.core.ui.payments.PaymentListController
import io.parking.core.ui.paypal.PayPalAddFragment
import io.parking.core.ui.paypal.PayPalFragmentSubcomponent

/**
 * Payment methods: the list, cards, PayPal and wallet settings.
 */
@Module(subcomponents = [PaymentsControllerSubcomponent::class, PaymentListControllerSubcomponent::class,
    AddCardControllerSubcomponent::class, CardDetailControllerSubcomponent::class, WalletHistoryControllerSubcomponent::class,
    PayPalFragmentSubcomponent::class, EditPayPalSubcomponent::class, EditWalletSubcomponent::class])
class PaymentMethodsModule {

    /**
     * Returning the builder as AndroidInjector.Factory works because AndroidInjector.Builder
     * implements that interface. Dagger supplies the builder only because its subcomponent is
     * listed in this module's subcomponents, so a new screen needs both entries.
     */
    @Provides @IntoMap @ClassKey(PaymentsController::class)
    fun paymentsController(builder: PaymentsControllerSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(PaymentListController::class)
    fun paymentListController(builder: PaymentListControllerSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(AddCardController::class)
    fun addCardController(builder: AddCardControllerSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(CardDetailController::class)
    fun cardDetailController(builder: CardDetailControllerSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(WalletHistoryController::class)
    fun walletHistoryController(builder: WalletHistoryControllerSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(PayPalAddFragment::class)
    fun payPalAddFragment(builder: PayPalFragmentSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    /**
     * The PayPal-edit and wallet-edit fragments use builder types with their own names, declared
     * on their subcomponents, but they enter the same class-keyed map.
     */
    @Provides @IntoMap @ClassKey(EditPayPalFragment::class)
    fun editPayPalFragment(builder: EditPayPalSubcomponent.EditPayPalSubcomponentBuilder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(EditWalletFragment::class)
    fun editWalletFragment(builder: EditWalletSubcomponent.EditWalletSubcomponentBuilder): AndroidInjector.Factory<*> = builder

    /**
     * Unscoped: AddCardController, CardDetailController and PaymentListController each get their
     * own PaymentMethodsViewModel and do not share its state. Results pass between them through
     * the activity-scoped view models they look up.
     */
    @Provides
    fun paymentMethodsViewModel(cards: CardRepository, users: UserRepository, wallets: WalletRepository) =
            PaymentMethodsViewModel(cards, users, wallets)

    @Provides
    fun editPayPalViewModel(users: UserRepository) = EditPayPalViewModel(users)

    /**
     * The wallet-edit model is built from wallets, cards and user settings together.
     */
    @Provides
    fun editWalletViewModel(wallets: WalletRepository, cards: CardRepository, settings: UserSettingsProvider) =
            EditWalletViewModel(wallets, cards, settings)
}

/**
 * Each subcomponent injects only its one target class. The builder is abstract, so Dagger
 * generates the implementation that the matching map entry returns.
 */
@Subcomponent
interface PaymentsControllerSubcomponent : AndroidInjector<PaymentsController> {
    @Subcomponent.Builder
    abstract class Builder : AndroidInjector.Builder<PaymentsController>()
}

@Subcomponent
interface PaymentListControllerSubcomponent : AndroidInjector<PaymentListController> {
    @Subcomponent.Builder
    abstract class Builder : AndroidInjector.Builder<PaymentListController>()
}

@Subcomponent
interface AddCardControllerSubcomponent : AndroidInjector<AddCardController> {
    @Subcomponent.Builder
    abstract class Builder : AndroidInjector.Builder<AddCardController>()
}

@Subcomponent
interface CardDetailControllerSubcomponent : AndroidInjector<CardDetailController> {
    @Subcomponent.Builder
    abstract class Builder : AndroidInjector.Builder<CardDetailController>()
}

@Subcomponent
interface WalletHistoryControllerSubcomponent : AndroidInjector<WalletHistoryController> {
    @Subcomponent.Builder
    abstract class Builder : AndroidInjector.Builder<WalletHistoryController>()
}
