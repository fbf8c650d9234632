/*
 * Fills four dependency fields of an ActiveSessionNotificationService that has already been
 * constructed, by assigning them directly rather than through a constructor. The instance form
 * keeps one provider per field, and injectMembers pulls a value from each. The static inject
 * methods set a single field with a value the caller already holds. The fields must be visible
 * from this package for these assignments to compile.
 */
package io.parking.core.data.session;

import dagger.MembersInjector;

import io.parking.core.appconfig.AppSettingsRepository;
import io.parking.core.data.SchedulerPool;
import io.parking.core.data.api.AuthorizationEventProvider;

import javax.inject.Provider;

public final class ActiveSessionNotificationService_MembersInjector implements MembersInjector<ActiveSessionNotificationService> {
  private final Provider<SessionRepository> sessionRepositoryProvider;

  private final Provider<AppSettingsRepository> appSettingsRepositoryProvider;

  private final Provider<SchedulerPool> schedulersProvider;

  private final Provider<AuthorizationEventProvider> authorizationEventProvider;

  public ActiveSessionNotificationService_MembersInjector(
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<AppSettingsRepository> appSettingsRepositoryProvider,
      Provider<SchedulerPool> schedulersProvider,
      Provider<AuthorizationEventProvider> authorizationEventProvider) {
    this.sessionRepositoryProvider = sessionRepositoryProvider;
    this.appSettingsRepositoryProvider = appSettingsRepositoryProvider;
    this.schedulersProvider = schedulersProvider;
    this.authorizationEventProvider = authorizationEventProvider;
  }

  /**
   * Returns a new injector on each call; only the providers are shared between injectors made from
   * the same arguments.
   */
  public static MembersInjector<ActiveSessionNotificationService> create(
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<AppSettingsRepository> appSettingsRepositoryProvider,
      Provider<SchedulerPool> schedulersProvider,
      Provider<AuthorizationEventProvider> authorizationEventProvider) {
    return new ActiveSessionNotificationService_MembersInjector(sessionRepositoryProvider, appSettingsRepositoryProvider, schedulersProvider, authorizationEventProvider);
  }

  /**
   * Overwrites whatever the field held before, so calling this after injectMembers replaces the
   * injected value.
   */
  public static void injectAppSettingsRepository(ActiveSessionNotificationService instance,
      AppSettingsRepository appSettingsRepository) {
    instance.appSettingsRepository = appSettingsRepository;
  }

  public static void injectAuthorizationEventProvider(ActiveSessionNotificationService instance,
      AuthorizationEventProvider authorizationEventProvider) {
    instance.authorizationEventProvider = authorizationEventProvider;
  }

  public static void injectSchedulers(ActiveSessionNotificationService instance,
      SchedulerPool schedulers) {
    instance.schedulers = schedulers;
  }

  public static void injectSessionRepository(ActiveSessionNotificationService instance,
      SessionRepository sessionRepository) {
    instance.sessionRepository = sessionRepository;
  }

  /**
   * Resolves each provider once per call, in the order session repository, app settings,
   * schedulers, authorization events. Calling it twice on one instance replaces all four fields
   * with newly resolved values.
   */
  @Override
  public void injectMembers(ActiveSessionNotificationService instance) {
    injectSessionRepository(instance, sessionRepositoryProvider.get());
    injectAppSettingsRepository(instance, appSettingsRepositoryProvider.get());
    injectSchedulers(instance, schedulersProvider.get());
    injectAuthorizationEventProvider(instance, authorizationEventProvider.get());
  }
}
