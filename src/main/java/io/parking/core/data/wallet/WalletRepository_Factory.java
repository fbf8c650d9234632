/*
 * Builds WalletRepository instances for Dagger from four providers: executors, the wallet DAO, the
 * transaction DAO and the wallet service. get() delegates to provideInstance, which pulls a value
 * from each provider and constructs a new repository, so nothing is cached here and each get()
 * call creates a separate WalletRepository.
 */
package io.parking.core.data.wallet;

import dagger.internal.Factory;

import javax.inject.Provider;

import io.parking.core.data.AppExecutors;

public final class WalletRepository_Factory implements Factory<WalletRepository> {
  private final Provider<AppExecutors> appExecutorsProvider;

  private final Provider<WalletDao> walletDaoProvider;

  private final Provider<WalletTransactionDao> walletTransactionDaoProvider;

  private final Provider<WalletService> serviceProvider;

  public WalletRepository_Factory(Provider<AppExecutors> appExecutorsProvider,
      Provider<WalletDao> walletDaoProvider,
      Provider<WalletTransactionDao> walletTransactionDaoProvider,
      Provider<WalletService> serviceProvider) {
    this.appExecutorsProvider = appExecutorsProvider;
    this.walletDaoProvider = walletDaoProvider;
    this.walletTransactionDaoProvider = walletTransactionDaoProvider;
    this.serviceProvider = serviceProvider;
  }

  @Override
  public WalletRepository get() {
    return provideInstance(appExecutorsProvider, walletDaoProvider, walletTransactionDaoProvider, serviceProvider);
  }

  public static WalletRepository_Factory create(Provider<AppExecutors> appExecutorsProvider,
      Provider<WalletDao> walletDaoProvider,
      Provider<WalletTransactionDao> walletTransactionDaoProvider,
      Provider<WalletService> serviceProvider) {
    return new WalletRepository_Factory(appExecutorsProvider, walletDaoProvider, walletTransactionDaoProvider, serviceProvider);
  }

  /**
   * Constructs a repository from already resolved dependencies, without touching any provider.
   */
  public static WalletRepository newWalletRepository(AppExecutors appExecutors, WalletDao walletDao,
      WalletTransactionDao transactions, WalletService service) {
    return new WalletRepository(appExecutors, walletDao, transactions, service);
  }

  public static WalletRepository provideInstance(
      Provider<AppExecutors> appExecutorsProvider, Provider<WalletDao> walletDaoProvider,
      Provider<WalletTransactionDao> walletTransactionDaoProvider,
      Provider<WalletService> serviceProvider) {
    // Providers are resolved in constructor order on every call, so a provider that itself creates
    // objects gives each repository its own dependencies.
    return new WalletRepository(appExecutorsProvider.get(), walletDaoProvider.get(), walletTransactionDaoProvider.get(), serviceProvider.get());
  }
}
