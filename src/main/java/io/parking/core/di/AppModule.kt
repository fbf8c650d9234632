/*
 * Provides the app's shared infrastructure and data layer from the one Application. One
 * SharedPreferences file, one Room database, one ApiClient and the service interfaces it creates
 * are singletons. DAOs, repositories, clients and view-model inputs are unscoped, so each
 * injection builds a new object that still sits on those shared singletons. Data runs from the
 * server services and DAOs into repositories, which the screen modules hand to their view models.
 * The token client, authorization events and navigator are singletons, so every consumer sees the
 * same instance.
 */
package io.parking.core.di

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.room.Room
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import dagger.Module
import dagger.Provides
import io.parking.core.appconfig.AppSettingsRepository
import io.parking.core.appconfig.DefaultVersionGate
import io.parking.core.appconfig.RemoteAppSettingsProvider
import io.parking.core.appconfig.UpdateChecker
import io.parking.core.data.AppExecutors
import io.parking.core.data.SchedulerPool
import io.parking.core.data.api.ApiClient
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService
import io.parking.core.data.auth.TokenClient
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.jurisdiction.JurisdictionRepository
import io.parking.core.data.jurisdiction.JurisdictionService
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.payments.cards.CardService
import io.parking.core.data.query.QueryDao
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.rate.MockRateRepository
import io.parking.core.data.rate.MockRateRepository_Factory
import io.parking.core.data.rate.RateRepository
import io.parking.core.data.rate.RateRepository_Factory
import io.parking.core.data.rate.RateService
import io.parking.core.data.session.SessionDao
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.session.SessionRepository_Factory
import io.parking.core.data.session.SessionService
import io.parking.core.data.space.SpaceDao
import io.parking.core.data.space.SpaceRepository
import io.parking.core.data.space.SpaceRepository_Factory
import io.parking.core.data.space.SpaceService
import io.parking.core.data.termsconditions.TermsAndConditionsDao
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import io.parking.core.data.termsconditions.TermsAndConditionsRepository_Factory
import io.parking.core.data.termsconditions.TermsAndConditionsService
import io.parking.core.data.user.UserDao
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserService
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.vehicle.VehicleRepository
import io.parking.core.data.vehicle.VehicleService
import io.parking.core.data.wallet.WalletDao
import io.parking.core.data.wallet.WalletRepository
import io.parking.core.data.wallet.WalletRepository_Factory
import io.parking.core.data.wallet.WalletService
import io.parking.core.data.wallet.WalletTransactionDao
import io.parking.core.data.zone.ZoneDao
import io.parking.core.data.zone.ZoneRepository
import io.parking.core.data.zone.ZoneService
import io.parking.core.secure.EncryptedPrefs
import io.parking.core.ui.login.email.UserPreferences
import io.parking.core.ui.navigation.ActivityLauncher
import io.parking.core.ui.navigation.AppNavigator
import io.parking.core.utils.AppPreferences
import io.parking.core.utils.crashreporting.CrashlyticsCrashReporter
import javax.inject.Provider
import javax.inject.Singleton

/**
 * The application-wide graph: storage, the server's services, the repositories (through their
 * checked-in factories where there is one), settings and navigation.
 */
@Module
class AppModule {

    /**
     * Injecting Context always yields the Application, so objects built from it never hold an
     * activity through it.
     */
    @Provides fun context(application: Application): Context = application

    /**
     * The one private "parking" file. TokenClient, AppPreferences and the account screens'
     * settings and AppReviewPreferences all work on this same instance.
     */
    @Provides @Singleton
    fun sharedPreferences(context: Context): SharedPreferences = context.getSharedPreferences("parking", Context.MODE_PRIVATE)

    @Provides @Singleton fun appExecutors() = AppExecutors()

    @Provides @Singleton fun schedulerPool() = SchedulerPool()

    /**
     * A singleton, so ApiClient and every AuthClient share one authorization event provider.
     */
    @Provides @Singleton fun authorizationEvents() = AuthorizationEventProvider()

    /**
     * A singleton over the shared preferences, so ApiClient, AuthClient and
     * TermsAndConditionsRepository all use this one instance.
     */
    @Provides @Singleton fun tokenClient(preferences: SharedPreferences) = TokenClient(preferences)

    /**
     * Singleton: every service below is created from this one client, so they all share its token
     * client and event provider.
     */
    @Provides @Singleton
    fun apiClient(context: Context, tokenClient: TokenClient, events: AuthorizationEventProvider) = ApiClient(context, tokenClient, events)

    /**
     * One Room database, "parking.db". Every DAO below comes from this instance, so they all share
     * its tables.
     */
    @Provides @Singleton
    fun database(context: Context): ParkingDb = Room.databaseBuilder(context, ParkingDb::class.java, "parking.db").build()

    /**
     * DAOs are unscoped, yet each call asks the same singleton database, so every injection works
     * on the same data.
     */
    @Provides fun sessionDao(db: ParkingDb): SessionDao = db.sessionDao()
    @Provides fun spaceDao(db: ParkingDb): SpaceDao = db.spaceDao()
    @Provides fun zoneDao(db: ParkingDb): ZoneDao = db.zoneDao()
    @Provides fun termsDao(db: ParkingDb): TermsAndConditionsDao = db.termsAndConditionsDao()
    @Provides fun walletDao(db: ParkingDb): WalletDao = db.walletDao()
    @Provides fun walletTransactionDao(db: ParkingDb): WalletTransactionDao = db.walletTransactionDao()
    @Provides fun userDao(db: ParkingDb): UserDao = db.userDao()
    @Provides fun queryDao(db: ParkingDb): QueryDao = db.queryDao()

    /**
     * Each service is the ApiClient's implementation of its interface, created once and kept for
     * the app's lifetime.
     */
    @Provides @Singleton fun authService(api: ApiClient): AuthService = api.create(AuthService::class.java)
    @Provides @Singleton fun userService(api: ApiClient): UserService = api.create(UserService::class.java)
    @Provides @Singleton fun sessionService(api: ApiClient): SessionService = api.create(SessionService::class.java)
    @Provides @Singleton fun zoneService(api: ApiClient): ZoneService = api.create(ZoneService::class.java)
    @Provides @Singleton fun spaceService(api: ApiClient): SpaceService = api.create(SpaceService::class.java)
    @Provides @Singleton fun rateService(api: ApiClient): RateService = api.create(RateService::class.java)
    @Provides @Singleton fun quoteService(api: ApiClient): QuoteService = api.create(QuoteService::class.java)
    @Provides @Singleton fun vehicleService(api: ApiClient): VehicleService = api.create(VehicleService::class.java)
    @Provides @Singleton fun jurisdictionService(api: ApiClient): JurisdictionService = api.create(JurisdictionService::class.java)
    @Provides @Singleton fun cardService(api: ApiClient): CardService = api.create(CardService::class.java)
    @Provides @Singleton fun walletService(api: ApiClient): WalletService = api.create(WalletService::class.java)
    @Provides @Singleton fun termsService(api: ApiClient): TermsAndConditionsService = api.create(TermsAndConditionsService::class.java)

    /**
     * Built through the repository's factory: create wraps the providers and get builds a new
     * repository at once. This binding is therefore unscoped, and each injection gets its own
     * instance.
     */
    @Provides
    fun sessionRepository(executors: Provider<AppExecutors>, dao: Provider<SessionDao>, service: Provider<SessionService>): SessionRepository =
            SessionRepository_Factory.create(executors, dao, service).get()

    /**
     * Takes the database itself along with its two DAOs. Like the others, each injection builds a
     * new repository.
     */
    @Provides
    fun spaceRepository(executors: Provider<AppExecutors>, dao: Provider<SpaceDao>, service: Provider<SpaceService>,
                        queryDao: Provider<QueryDao>, db: Provider<ParkingDb>): SpaceRepository =
            SpaceRepository_Factory.create(executors, dao, service, queryDao, db).get()

    @Provides
    fun walletRepository(executors: Provider<AppExecutors>, dao: Provider<WalletDao>, transactions: Provider<WalletTransactionDao>,
                         service: Provider<WalletService>): WalletRepository =
            WalletRepository_Factory.create(executors, dao, transactions, service).get()

    /**
     * This factory takes the service first and the executors second, the reverse of the other
     * repositories.
     */
    @Provides
    fun rateRepository(service: Provider<RateService>, executors: Provider<AppExecutors>): RateRepository =
            RateRepository_Factory.create(service, executors).get()

    /**
     * MockRateRepository takes no dependencies. It is a separate binding and is not what
     * RateRepository resolves to.
     */
    @Provides fun mockRateRepository(): MockRateRepository = MockRateRepository_Factory.create().get()

    /**
     * Besides its own DAO and service, it takes the user DAO, the settings over the shared
     * preferences, and the singleton TokenClient and AuthService. All of these come through
     * providers that the factory resolves when get is called.
     */
    @Provides
    fun termsRepository(executors: Provider<AppExecutors>, dao: Provider<TermsAndConditionsDao>, userDao: Provider<UserDao>,
                        service: Provider<TermsAndConditionsService>, settings: Provider<UserSettingsProvider>,
                        tokenClient: Provider<TokenClient>, authService: Provider<AuthService>): TermsAndConditionsRepository =
            TermsAndConditionsRepository_Factory.create(executors, dao, userDao, service, settings, tokenClient, authService).get()

    /**
     * Built directly and unscoped: a new UserRepository per injection, given both the user and the
     * session DAOs of the one database.
     */
    @Provides
    fun userRepository(executors: AppExecutors, userDao: UserDao, sessionDao: SessionDao, service: UserService) =
            UserRepository(executors, userDao, sessionDao, service)

    /**
     * These repositories are likewise unscoped and built with their constructors, each on the
     * shared executors and a singleton service.
     */
    @Provides fun zoneRepository(executors: AppExecutors, dao: ZoneDao, service: ZoneService) = ZoneRepository(executors, dao, service)
    @Provides fun quoteRepository(executors: AppExecutors, service: QuoteService) = QuoteRepository(executors, service)
    @Provides fun vehicleRepository(executors: AppExecutors, service: VehicleService) = VehicleRepository(executors, service)
    @Provides fun jurisdictionRepository(executors: AppExecutors, service: JurisdictionService) = JurisdictionRepository(executors, service)
    @Provides fun cardRepository(executors: AppExecutors, service: CardService) = CardRepository(executors, service)

    /**
     * Unscoped, but every AuthClient gets the singleton TokenClient, services and
     * AuthorizationEventProvider. All instances therefore work on the same token client and event
     * stream.
     */
    @Provides
    fun authClient(executors: AppExecutors, service: AuthService, tokenClient: TokenClient, userService: UserService,
                   userDao: UserDao, sessionDao: SessionDao, events: AuthorizationEventProvider) =
            AuthClient(executors, service, tokenClient, userService, userDao, sessionDao, events)

    /**
     * The process-wide Firebase Remote Config instance, kept as a singleton binding.
     */
    @Provides @Singleton fun remoteConfig(): FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    /**
     * Wraps remote config in RemoteAppSettingsProvider and runs on the shared scheduler pool, with
     * a new repository each injection.
     */
    @Provides
    fun appSettingsRepository(schedulers: SchedulerPool, remoteConfig: FirebaseRemoteConfig) =
            AppSettingsRepository(schedulers, RemoteAppSettingsProvider(remoteConfig))

    /**
     * UpdateChecker resolves to DefaultVersionGate, a new one per injection.
     */
    @Provides fun updateChecker(): UpdateChecker = DefaultVersionGate()

    /**
     * User settings are AppPreferences over the same shared preferences file, so they share stored
     * values with SettingsViewModel in AccountModule.
     */
    @Provides fun userSettings(preferences: SharedPreferences): UserSettingsProvider = AppPreferences(preferences)

    @Provides fun userPreferences(context: Context) = UserPreferences(context)

    /** Preferences of earlier app versions, kept encrypted; read once to sign their users in. */
    @Provides @Singleton
    fun encryptedPrefs(context: Context) = EncryptedPrefs(context, "secure_preferences", context.packageName, true)

    /**
     * A new CrashlyticsCrashReporter per injection, so each login view model gets its own.
     */
    @Provides fun crashReporter() = CrashlyticsCrashReporter()

    /**
     * One navigator for the app; ShellModule hands this same instance to every ControllerActivity
     * as its dispatcher.
     */
    @Provides @Singleton fun navigator() = AppNavigator()

    @Provides fun activityLauncher() = ActivityLauncher()
}
