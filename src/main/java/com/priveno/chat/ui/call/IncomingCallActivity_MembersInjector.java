/*
 * Fills three fields of an IncomingCallActivity from providers: the call repository, the
 * notification helper and the sync manager. injectMembers takes one value from each provider and
 * assigns it through the static per-field methods, which can also be called alone with a value the
 * caller already has. Those fields are written directly, so they must not be private, and they
 * must be reachable from this package.
 */
package com.priveno.chat.ui.call;

import com.priveno.chat.data.repository.CallRepository;
import com.priveno.chat.data.sync.SyncManager;
import com.priveno.chat.notifications.NotificationHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class IncomingCallActivity_MembersInjector implements MembersInjector<IncomingCallActivity> {
  private final Provider<CallRepository> callRepositoryProvider;

  private final Provider<NotificationHelper> notificationHelperProvider;

  private final Provider<SyncManager> syncManagerProvider;

  public IncomingCallActivity_MembersInjector(Provider<CallRepository> callRepositoryProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<SyncManager> syncManagerProvider) {
    this.callRepositoryProvider = callRepositoryProvider;
    this.notificationHelperProvider = notificationHelperProvider;
    this.syncManagerProvider = syncManagerProvider;
  }

  public static MembersInjector<IncomingCallActivity> create(
      Provider<CallRepository> callRepositoryProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<SyncManager> syncManagerProvider) {
    return new IncomingCallActivity_MembersInjector(callRepositoryProvider, notificationHelperProvider, syncManagerProvider);
  }

  @Override
  public void injectMembers(IncomingCallActivity instance) {
    // Fields are set one after another, and each provider is called just before its own field is
    // written, so a provider that throws leaves the later fields unset.
    injectCallRepository(instance, callRepositoryProvider.get());
    injectNotificationHelper(instance, notificationHelperProvider.get());
    injectSyncManager(instance, syncManagerProvider.get());
  }

  public static void injectCallRepository(IncomingCallActivity instance,
      CallRepository callRepository) {
    // Replaces any value already in the field, and the argument is not checked for null.
    instance.callRepository = callRepository;
  }

  public static void injectNotificationHelper(IncomingCallActivity instance,
      NotificationHelper notificationHelper) {
    instance.notificationHelper = notificationHelper;
  }

  public static void injectSyncManager(IncomingCallActivity instance, SyncManager syncManager) {
    instance.syncManager = syncManager;
  }
}
