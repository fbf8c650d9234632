/*
 * Registers the account area's screens with the dagger-android injector map and supplies their
 * view models. Each screen class maps to the builder of an empty subcomponent declared below. When
 * a screen injects itself, dispatch finds its class, seeds a subcomponent with the instance and
 * fills its fields from AppComponent's bindings. The view models and helpers provided here are
 * unscoped: each injection builds new ones, but they share the singleton preferences file and
 * database underneath.
 */
package io.parking.core.ui.account

import android.content.Context
import android.content.SharedPreferences
import dagger.Module
import dagger.Provides
import dagger.Subcomponent
import dagger.android.AndroidInjector
import dagger.multibindings.ClassKey
import dagger.multibindings.IntoMap
import io.parking.core.appconfig.AppSettingsRepository
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.jurisdiction.JurisdictionRepository
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.vehicle.VehicleRepository
import io.parking.core.ui.account.vehicle.jurisdiction.JurisdictionSearchController
import io.parking.core.ui.accountsettings.AccountSettingsSubcomponent
import io.parking.core.ui.accountsettings.AccountSettingsTarget
import io.parking.core.ui.accountsettings.AccountSettingsViewModel
import io.parking.core.ui.format.AppInfo
import io.parking.core.ui.login.email.UserPreferences
import io.parking.core.ui.review.AppReviewDialog
import io.parking.core.ui.review.AppReviewFragment
import io.parking.core.ui.review.AppReviewPreferences
import io.parking.core.ui.review.AppReviewViewModel
import io.parking.core.ui.review.ReviewLauncher
import io.parking.core.ui.screens.country.picker.CountryPickerController
import io.parking.core.ui.screens.help.HelpController
import io.parking.core.ui.screens.history.about.AboutController
import io.parking.core.ui.screens.kiosk.KioskController
import io.parking.core.ui.screens.newsession.NewSessionController
import io.parking.core.ui.screens.sessiondetail.SessionDetailController
import io.parking.core.ui.screens.sms.SmsPreferencesFragment
import io.parking.core.ui.screens.sms.SmsPreferencesViewModel
import io.parking.core.ui.screens.vehicle.quick.QuickController
import io.parking.core.ui.settings.SettingsFragment
import io.parking.core.ui.settings.SettingsViewModel
import io.parking.core.ui.vehicle.add.AddVehicleController
import io.parking.core.ui.vehicle.add.AddVehicleViewModel
import io.parking.core.ui.vehicle.edit.EditVehicleController
import io.parking.core.ui.vehicle.edit.EditVehicleViewModel
import io.parking.core.utils.AppPreferences

/**
 * The account page and its screens (vehicles, history, resources, support, settings, text message
 * alerts, app review): their injectors and view models.
 */
@Module(subcomponents = [AccountFragmentSubcomponent::class, AccountSettingsSubcomponent::class,
    QuickSubcomponent::class, AddVehicleSubcomponent::class, EditVehicleSubcomponent::class,
    JurisdictionSearchSubcomponent::class, CountryPickerSubcomponent::class, AboutSubcomponent::class,
    KioskSubcomponent::class, NewSessionSubcomponent::class, HelpSubcomponent::class,
    SettingsSubcomponent::class, SessionDetailSubcomponent::class, SmsPreferencesSubcomponent::class,
    AppReviewDialogSubcomponent::class, AppReviewFragmentSubcomponent::class])
class AccountModule {

    /**
     * Keys are exact classes, and Dagger rejects the graph if two modules bind the same ClassKey.
     */
    @Provides @IntoMap @ClassKey(AccountFragment::class)
    fun accountFragment(builder: AccountFragmentSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    /**
     * Keyed by AccountSettingsTarget, so the object being injected must have that exact runtime
     * class.
     */
    @Provides @IntoMap @ClassKey(AccountSettingsTarget::class)
    fun accountSettings(builder: AccountSettingsSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    /**
     * Dagger ignores provider method names here. Only the ClassKey and the builder's subcomponent
     * decide which screen each entry serves.
     */
    @Provides @IntoMap @ClassKey(QuickController::class)
    fun vehicles(builder: QuickSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(AddVehicleController::class)
    fun addVehicle(builder: AddVehicleSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(EditVehicleController::class)
    fun editVehicle(builder: EditVehicleSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(JurisdictionSearchController::class)
    fun jurisdictionSearch(builder: JurisdictionSearchSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(CountryPickerController::class)
    fun countryPicker(builder: CountryPickerSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(AboutController::class)
    fun history(builder: AboutSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(KioskController::class)
    fun resources(builder: KioskSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(NewSessionController::class)
    fun support(builder: NewSessionSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(HelpController::class)
    fun language(builder: HelpSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(SettingsFragment::class)
    fun settings(builder: SettingsSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(SessionDetailController::class)
    fun smsController(builder: SessionDetailSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(SmsPreferencesFragment::class)
    fun smsFragment(builder: SmsPreferencesSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(AppReviewDialog::class)
    fun appReviewDialog(builder: AppReviewDialogSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    @Provides @IntoMap @ClassKey(AppReviewFragment::class)
    fun appReviewFragment(builder: AppReviewFragmentSubcomponent.Builder): AndroidInjector.Factory<*> = builder

    /**
     * A new AccountViewModel per injection, over a new AppSettingsRepository and UserPreferences.
     */
    @Provides
    fun accountViewModel(settings: AppSettingsRepository, preferences: UserPreferences) =
        AccountViewModel(settings, preferences)

    /**
     * Takes AuthClient and UserRepository, both unscoped, so each account settings view model has
     * its own instances over the singleton token client and database.
     */
    @Provides
    fun accountSettingsViewModel(authClient: AuthClient, users: UserRepository, settings: UserSettingsProvider,
                                 preferences: UserPreferences) =
        AccountSettingsViewModel(authClient, users, settings, preferences)

    /**
     * Adding a vehicle needs jurisdictions as well as vehicles; editing, below, needs only
     * vehicles.
     */
    @Provides
    fun addVehicleViewModel(vehicles: VehicleRepository, jurisdictions: JurisdictionRepository) =
        AddVehicleViewModel(vehicles, jurisdictions)

    /**
     * Needs only the vehicle repository, which AppModule builds fresh for each injection.
     */
    @Provides
    fun editVehicleViewModel(vehicles: VehicleRepository) = EditVehicleViewModel(vehicles)

    /**
     * Wraps the singleton preferences in a fresh AppPreferences. This is the same file AppModule's
     * UserSettingsProvider reads, so changes made here show there.
     */
    @Provides
    fun settingsViewModel(preferences: SharedPreferences) = SettingsViewModel(AppPreferences(preferences))

    /**
     * Reads through a new UserRepository, built over the shared user and session DAOs.
     */
    @Provides
    fun smsPreferencesViewModel(users: UserRepository) = SmsPreferencesViewModel(users)

    /**
     * Unscoped, yet every AppReviewPreferences reads the one preferences file, so the launcher and
     * the view model see the same stored values.
     */
    @Provides
    fun appReviewPreferences(preferences: SharedPreferences) = AppReviewPreferences(preferences)

    /**
     * AppInfo is built from the injected Context, which AppModule always binds to the Application.
     */
    @Provides
    fun reviewLauncher(preferences: AppReviewPreferences, context: Context) = ReviewLauncher(preferences, AppInfo(context))

    /**
     * Combines stored preferences with the session and user repositories and remote settings; all
     * four are new per injection.
     */
    @Provides
    fun appReviewViewModel(preferences: AppReviewPreferences, sessions: SessionRepository, users: UserRepository,
                           settings: AppSettingsRepository) =
        AppReviewViewModel(preferences, sessions, users, settings)
}

/**
 * Declares no modules, so everything the fragment injects must come from AppComponent's modules.
 * The instance itself is bound by the builder.
 */
@Subcomponent
interface AccountFragmentSubcomponent : AndroidInjector<AccountFragment> {
    /**
     * AndroidInjector.Builder seeds the fragment instance before build, which dagger-android does
     * when dispatching.
     */
    @Subcomponent.Builder abstract class Builder : AndroidInjector.Builder<AccountFragment>()
}

/**
 * The same pattern holds for each screen below: an empty subcomponent whose builder is the map
 * value above.
 */
@Subcomponent
interface QuickSubcomponent : AndroidInjector<QuickController> {
    @Subcomponent.Builder abstract class Builder : AndroidInjector.Builder<QuickController>()
}

@Subcomponent
interface AddVehicleSubcomponent : AndroidInjector<AddVehicleController> {
    @Subcomponent.Builder abstract class Builder : AndroidInjector.Builder<AddVehicleController>()
}

@Subcomponent
interface EditVehicleSubcomponent : AndroidInjector<EditVehicleController> {
    @Subcomponent.Builder abstract class Builder : AndroidInjector.Builder<EditVehicleController>()
}

/**
 * JurisdictionSearchController lives in another package but is injected through this module.
 */
@Subcomponent
interface JurisdictionSearchSubcomponent : AndroidInjector<JurisdictionSearchController> {
    @Subcomponent.Builder abstract class Builder : AndroidInjector.Builder<JurisdictionSearchController>()
}

@Subcomponent
interface CountryPickerSubcomponent : AndroidInjector<CountryPickerController> {
    @Subcomponent.Builder abstract class Builder : AndroidInjector.Builder<CountryPickerController>()
}

@Subcomponent
interface AboutSubcomponent : AndroidInjector<AboutController> {
    @Subcomponent.Builder abstract class Builder : AndroidInjector.Builder<AboutController>()
}

@Subcomponent
interface KioskSubcomponent : AndroidInjector<KioskController> {
    @Subcomponent.Builder abstract class Builder : AndroidInjector.Builder<KioskController>()
}

@Subcomponent
interface NewSessionSubcomponent : AndroidInjector<NewSessionController> {
    @Subcomponent.Builder abstract class Builder : AndroidInjector.Builder<NewSessionController>()
}

@Subcomponent
interface HelpSubcomponent : AndroidInjector<HelpController> {
    @Subcomponent.Builder abstract class Builder : AndroidInjector.Builder<HelpController>()
}

@Subcomponent
interface SettingsSubcomponent : AndroidInjector<SettingsFragment> {
    @Subcomponent.Builder abstract class Builder : AndroidInjector.Builder<SettingsFragment>()
}

@Subcomponent
interface SessionDetailSubcomponent : AndroidInjector<SessionDetailController> {
    @Subcomponent.Builder abstract class Builder : AndroidInjector.Builder<SessionDetailController>()
}

@Subcomponent
interface SmsPreferencesSubcomponent : AndroidInjector<SmsPreferencesFragment> {
    @Subcomponent.Builder abstract class Builder : AndroidInjector.Builder<SmsPreferencesFragment>()
}

/**
 * AppReviewDialog and AppReviewFragment have separate injectors, each under its own exact
 * ClassKey.
 */
@Subcomponent
interface AppReviewDialogSubcomponent : AndroidInjector<AppReviewDialog> {
    @Subcomponent.Builder abstract class Builder : AndroidInjector.Builder<AppReviewDialog>()
}

/**
 * Adding a screen takes a subcomponent here, a matching ClassKey entry above, and listing it in
 * the module's subcomponents.
 */
@Subcomponent
interface AppReviewFragmentSubcomponent : AndroidInjector<AppReviewFragment> {
    @Subcomponent.Builder abstract class Builder : AndroidInjector.Builder<AppReviewFragment>()
}
