/*
 * Creates SessionRepository objects from AppExecutors, a SessionDao and a SessionService. get
 * resolves the three providers and constructs a new repository on every call, while
 * newSessionRepository takes values already resolved.
 */
package io.parking.core.data.session;

import dagger.internal.Factory;

import javax.inject.Provider;

import io.parking.core.data.AppExecutors;

public final class SessionRepository_Factory implements Factory<SessionRepository> {
  private final Provider<AppExecutors> appExecutorsProvider;

  private final Provider<SessionDao> daoProvider;

  private final Provider<SessionService> serviceProvider;

  public SessionRepository_Factory(Provider<AppExecutors> appExecutorsProvider,
      Provider<SessionDao> daoProvider, Provider<SessionService> serviceProvider) {
    this.appExecutorsProvider = appExecutorsProvider;
    this.daoProvider = daoProvider;
    this.serviceProvider = serviceProvider;
  }

  public static SessionRepository_Factory create(Provider<AppExecutors> appExecutorsProvider,
      Provider<SessionDao> daoProvider, Provider<SessionService> serviceProvider) {
    return new SessionRepository_Factory(appExecutorsProvider, daoProvider, serviceProvider);
  }

  public static SessionRepository newSessionRepository(AppExecutors appExecutors, SessionDao dao,
      SessionService service) {
    return new SessionRepository(appExecutors, dao, service);
  }

  public static SessionRepository provideInstance(Provider<AppExecutors> appExecutorsProvider,
      Provider<SessionDao> daoProvider, Provider<SessionService> serviceProvider) {
    // Each get pulls all three providers anew, so any sharing of the dao or service between
    // repositories comes from what those providers return, not from this factory.
    return new SessionRepository(appExecutorsProvider.get(), daoProvider.get(), serviceProvider.get());
  }

  @Override
  public SessionRepository get() {
    return provideInstance(appExecutorsProvider, daoProvider, serviceProvider);
  }
}
