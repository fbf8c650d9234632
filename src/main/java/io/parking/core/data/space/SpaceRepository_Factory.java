/*
 * Creates SpaceRepository objects from five dependencies: executors, the SpaceDao, a SpaceService,
 * a QueryDao and the ParkingDb itself. The instance form stores one provider per dependency and,
 * on each get, resolves all five and builds a new repository. create wraps the given providers,
 * and newSpaceRepository skips providers for values already in hand.
 */
package io.parking.core.data.space;

import dagger.internal.Factory;

import javax.inject.Provider;

import io.parking.core.data.AppExecutors;
import io.parking.core.data.db.ParkingDb;
import io.parking.core.data.query.QueryDao;

public final class SpaceRepository_Factory implements Factory<SpaceRepository> {
  private final Provider<AppExecutors> appExecutorsProvider;

  private final Provider<SpaceDao> daoProvider;

  private final Provider<SpaceService> serviceProvider;

  private final Provider<QueryDao> queryDaoProvider;

  private final Provider<ParkingDb> dbProvider;

  public SpaceRepository_Factory(Provider<AppExecutors> appExecutorsProvider,
      Provider<SpaceDao> daoProvider, Provider<SpaceService> serviceProvider,
      Provider<QueryDao> queryDaoProvider, Provider<ParkingDb> dbProvider) {
    this.appExecutorsProvider = appExecutorsProvider;
    this.daoProvider = daoProvider;
    this.serviceProvider = serviceProvider;
    this.queryDaoProvider = queryDaoProvider;
    this.dbProvider = dbProvider;
  }

  /**
   * Each call makes a fresh factory around the given providers; the factory holds no other state.
   */
  public static SpaceRepository_Factory create(Provider<AppExecutors> appExecutorsProvider,
      Provider<SpaceDao> daoProvider, Provider<SpaceService> serviceProvider,
      Provider<QueryDao> queryDaoProvider, Provider<ParkingDb> dbProvider) {
    return new SpaceRepository_Factory(appExecutorsProvider, daoProvider, serviceProvider, queryDaoProvider, dbProvider);
  }

  public static SpaceRepository newSpaceRepository(AppExecutors appExecutors, SpaceDao dao,
      SpaceService service, QueryDao queryDao, ParkingDb db) {
    return new SpaceRepository(appExecutors, dao, service, queryDao, db);
  }

  public static SpaceRepository provideInstance(Provider<AppExecutors> appExecutorsProvider,
      Provider<SpaceDao> daoProvider, Provider<SpaceService> serviceProvider,
      Provider<QueryDao> queryDaoProvider, Provider<ParkingDb> dbProvider) {
    // Providers are read in the constructor's argument order, one get each, and nothing is cached
    // between calls. Two get calls therefore give two repositories, sharing dependencies only if
    // the providers return the same objects.
    return new SpaceRepository(appExecutorsProvider.get(), daoProvider.get(), serviceProvider.get(), queryDaoProvider.get(), dbProvider.get());
  }

  @Override
  public SpaceRepository get() {
    return provideInstance(appExecutorsProvider, daoProvider, serviceProvider, queryDaoProvider, dbProvider);
  }
}
