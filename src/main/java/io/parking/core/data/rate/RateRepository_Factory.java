/*
 * Builds RateRepository objects from a RateService and AppExecutors. The instance form holds two
 * providers and, on each get, resolves both and constructs a new repository. newRateRepository
 * instead takes dependencies that are already resolved.
 */
package io.parking.core.data.rate;

import dagger.internal.Factory;

import javax.inject.Provider;

import io.parking.core.data.AppExecutors;

public final class RateRepository_Factory implements Factory<RateRepository> {
  private final Provider<RateService> rateServiceProvider;

  private final Provider<AppExecutors> appExecutorsProvider;

  public RateRepository_Factory(Provider<RateService> rateServiceProvider,
      Provider<AppExecutors> appExecutorsProvider) {
    this.rateServiceProvider = rateServiceProvider;
    this.appExecutorsProvider = appExecutorsProvider;
  }

  public static RateRepository_Factory create(Provider<RateService> rateServiceProvider,
      Provider<AppExecutors> appExecutorsProvider) {
    return new RateRepository_Factory(rateServiceProvider, appExecutorsProvider);
  }

  public static RateRepository newRateRepository(RateService rateService,
      AppExecutors appExecutors) {
    return new RateRepository(rateService, appExecutors);
  }

  public static RateRepository provideInstance(Provider<RateService> rateServiceProvider,
      Provider<AppExecutors> appExecutorsProvider) {
    // Providers are read in constructor argument order, service first. Nothing is stored here, so
    // whether repeated calls share the same service or executors depends on what the providers
    // return.
    return new RateRepository(rateServiceProvider.get(), appExecutorsProvider.get());
  }

  @Override
  public RateRepository get() {
    return provideInstance(rateServiceProvider, appExecutorsProvider);
  }
}
