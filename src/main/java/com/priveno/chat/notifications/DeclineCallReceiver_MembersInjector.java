/*
 * Populates the call repository, notification helper and sync manager fields on a
 * DeclineCallReceiver that already exists. create() stores the three providers, injectMembers
 * resolves them in that fixed order, and each static inject method writes one field directly.
 * These fields are therefore filled only after injectMembers is called, and every call asks the
 * providers again.
 */
package com.priveno.chat.notifications;

import com.priveno.chat.data.repository.CallRepository;
import com.priveno.chat.data.sync.SyncManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DeclineCallReceiver_MembersInjector implements MembersInjector<DeclineCallReceiver> {
  private final Provider<CallRepository> callRepositoryProvider;

  private final Provider<NotificationHelper> notificationHelperProvider;

  private final Provider<SyncManager> syncManagerProvider;

  public DeclineCallReceiver_MembersInjector(Provider<CallRepository> callRepositoryProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<SyncManager> syncManagerProvider) {
    this.callRepositoryProvider = callRepositoryProvider;
    this.notificationHelperProvider = notificationHelperProvider;
    this.syncManagerProvider = syncManagerProvider;
  }

  public static MembersInjector<DeclineCallReceiver> create(
      Provider<CallRepository> callRepositoryProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<SyncManager> syncManagerProvider) {
    return new DeclineCallReceiver_MembersInjector(callRepositoryProvider, notificationHelperProvider, syncManagerProvider);
  }

  @Override
  public void injectMembers(DeclineCallReceiver instance) {
    // The order only matters on failure. If a later provider throws, the fields already written
    // keep their new values, while the remaining fields stay as they were.
    injectCallRepository(instance, callRepositoryProvider.get());
    injectNotificationHelper(instance, notificationHelperProvider.get());
    injectSyncManager(instance, syncManagerProvider.get());
  }

  /**
   * Can be used on its own to set just this field. It requires a non-null receiver and a
   * callRepository field that is visible within this package.
   */
  public static void injectCallRepository(DeclineCallReceiver instance,
      CallRepository callRepository) {
    instance.callRepository = callRepository;
  }

  public static void injectNotificationHelper(DeclineCallReceiver instance,
      NotificationHelper notificationHelper) {
    instance.notificationHelper = notificationHelper;
  }

  public static void injectSyncManager(DeclineCallReceiver instance, SyncManager syncManager) {
    instance.syncManager = syncManager;
  }
}
