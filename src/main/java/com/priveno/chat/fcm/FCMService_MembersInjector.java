/*
 * Fills the injected fields of an FCMService that already exists. injectMembers resolves the
 * sender, notification helper and sync manager providers in that order and passes each result to a
 * static setter that assigns the matching field. The service must therefore be created first, and
 * its three fields stay unset until injectMembers runs.
 */
package com.priveno.chat.fcm;

import com.priveno.chat.data.sync.SyncManager;
import com.priveno.chat.notifications.NotificationHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FCMService_MembersInjector implements MembersInjector<FCMService> {
  private final Provider<FCMSender> fcmSenderProvider;

  private final Provider<NotificationHelper> notificationHelperProvider;

  private final Provider<SyncManager> syncManagerProvider;

  public FCMService_MembersInjector(Provider<FCMSender> fcmSenderProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<SyncManager> syncManagerProvider) {
    this.fcmSenderProvider = fcmSenderProvider;
    this.notificationHelperProvider = notificationHelperProvider;
    this.syncManagerProvider = syncManagerProvider;
  }

  public static MembersInjector<FCMService> create(Provider<FCMSender> fcmSenderProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<SyncManager> syncManagerProvider) {
    return new FCMService_MembersInjector(fcmSenderProvider, notificationHelperProvider, syncManagerProvider);
  }

  @Override
  public void injectMembers(FCMService instance) {
    // If a provider throws partway through, the fields set before it stay assigned and the later
    // ones stay unset.
    injectFcmSender(instance, fcmSenderProvider.get());
    injectNotificationHelper(instance, notificationHelperProvider.get());
    injectSyncManager(instance, syncManagerProvider.get());
  }

  public static void injectFcmSender(FCMService instance, FCMSender fcmSender) {
    // Because another class assigns fcmSender directly, the field must be non-private. A null
    // instance causes a NullPointerException here.
    instance.fcmSender = fcmSender;
  }

  public static void injectNotificationHelper(FCMService instance,
      NotificationHelper notificationHelper) {
    instance.notificationHelper = notificationHelper;
  }

  public static void injectSyncManager(FCMService instance, SyncManager syncManager) {
    instance.syncManager = syncManager;
  }
}
