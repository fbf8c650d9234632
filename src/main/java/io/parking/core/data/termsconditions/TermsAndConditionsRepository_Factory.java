/*
 * Builds a TermsAndConditionsRepository from seven dependency providers. The providers are stored
 * at construction, and nothing is resolved until get() runs. get() delegates to provideInstance,
 * which calls get() on each provider and passes the results to the repository constructor in a
 * fixed order. newTermsAndConditionsRepository is the same construction from instances already in
 * hand.
 */
package io.parking.core.data.termsconditions;

import dagger.internal.Factory;

import javax.inject.Provider;

import io.parking.core.data.AppExecutors;
import io.parking.core.data.auth.AuthService;
import io.parking.core.data.auth.TokenClient;
import io.parking.core.data.user.UserDao;
import io.parking.core.data.usersettings.UserSettingsProvider;

public final class TermsAndConditionsRepository_Factory implements Factory<TermsAndConditionsRepository> {
  private final Provider<AppExecutors> appExecutorsProvider;

  private final Provider<TermsAndConditionsDao> daoProvider;

  private final Provider<UserDao> userDaoProvider;

  private final Provider<TermsAndConditionsService> serviceProvider;

  private final Provider<UserSettingsProvider> settingsProvider;

  private final Provider<TokenClient> tokenClientProvider;

  private final Provider<AuthService> authServiceProvider;

  /**
   * Only stores the providers. No dependency is resolved here.
   */
  public TermsAndConditionsRepository_Factory(Provider<AppExecutors> appExecutorsProvider,
      Provider<TermsAndConditionsDao> daoProvider, Provider<UserDao> userDaoProvider,
      Provider<TermsAndConditionsService> serviceProvider, Provider<UserSettingsProvider> settingsProvider,
      Provider<TokenClient> tokenClientProvider, Provider<AuthService> authServiceProvider) {
    this.appExecutorsProvider = appExecutorsProvider;
    this.daoProvider = daoProvider;
    this.userDaoProvider = userDaoProvider;
    this.serviceProvider = serviceProvider;
    this.settingsProvider = settingsProvider;
    this.tokenClientProvider = tokenClientProvider;
    this.authServiceProvider = authServiceProvider;
  }

  @Override
  public TermsAndConditionsRepository get() {
    // Each call builds a new repository. Whether its dependencies are shared across calls depends
    // on what each provider returns.
    return provideInstance(appExecutorsProvider, daoProvider, userDaoProvider, serviceProvider, settingsProvider, tokenClientProvider, authServiceProvider);
  }

  public static TermsAndConditionsRepository_Factory create(
      Provider<AppExecutors> appExecutorsProvider, Provider<TermsAndConditionsDao> daoProvider,
      Provider<UserDao> userDaoProvider, Provider<TermsAndConditionsService> serviceProvider,
      Provider<UserSettingsProvider> settingsProvider, Provider<TokenClient> tokenClientProvider,
      Provider<AuthService> authServiceProvider) {
    // A static entry point equivalent to calling the constructor.
    return new TermsAndConditionsRepository_Factory(appExecutorsProvider, daoProvider, userDaoProvider, serviceProvider, settingsProvider, tokenClientProvider, authServiceProvider);
  }

  public static TermsAndConditionsRepository newTermsAndConditionsRepository(
      AppExecutors appExecutors, TermsAndConditionsDao dao, UserDao userDao,
      TermsAndConditionsService service, UserSettingsProvider settings, TokenClient tokenClient,
      AuthService authService) {
    // Used when the dependencies are already resolved instances rather than providers.
    return new TermsAndConditionsRepository(appExecutors, dao, userDao, service, settings, tokenClient, authService);
  }

  public static TermsAndConditionsRepository provideInstance(
      Provider<AppExecutors> appExecutorsProvider, Provider<TermsAndConditionsDao> daoProvider,
      Provider<UserDao> userDaoProvider, Provider<TermsAndConditionsService> serviceProvider,
      Provider<UserSettingsProvider> settingsProvider, Provider<TokenClient> tokenClientProvider,
      Provider<AuthService> authServiceProvider) {
    // The providers are queried left to right, in the same order as the repository constructor's
    // parameters. Reordering them here would hand the wrong dependency to a parameter of matching
    // type.
    return new TermsAndConditionsRepository(appExecutorsProvider.get(), daoProvider.get(), userDaoProvider.get(), serviceProvider.get(), settingsProvider.get(), tokenClientProvider.get(), authServiceProvider.get());
  }
}
