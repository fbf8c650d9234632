/*
 * Gives dagger one shared factory object, yet every get, provideInstance or newMockRateRepository
 * call builds a separate MockRateRepository with no arguments, so nothing is cached here.
 */
package io.parking.core.data.rate;

import dagger.internal.Factory;

public final class MockRateRepository_Factory implements Factory<MockRateRepository> {
  private static final MockRateRepository_Factory INSTANCE = new MockRateRepository_Factory();

  public static MockRateRepository_Factory create() {
    return INSTANCE;
  }

  public static MockRateRepository newMockRateRepository() {
    return new MockRateRepository();
  }

  public static MockRateRepository provideInstance() {
    return new MockRateRepository();
  }

  @Override
  public MockRateRepository get() {
    return provideInstance();
  }
}
