/*
 * Supplies a DownloadCompleteReceiver with an UpdateRepository and a NotificationHelper. The two
 * providers are kept from construction, and each injectMembers call draws one value from each. It
 * stores them through static setters that assign the fields directly. The receiver is not touched
 * anywhere else, so its fields hold nothing injected until injectMembers or the setters run.
 */
package com.priveno.chat.service;

import com.priveno.chat.data.repository.UpdateRepository;
import com.priveno.chat.notifications.NotificationHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DownloadCompleteReceiver_MembersInjector implements MembersInjector<DownloadCompleteReceiver> {
  private final Provider<UpdateRepository> updateRepositoryProvider;

  private final Provider<NotificationHelper> notificationHelperProvider;

  /**
   * Parameter order here must match create and the order in which the component passes the
   * providers, because both parameters are plain providers distinguished only by their type
   * argument.
   */
  public DownloadCompleteReceiver_MembersInjector(
      Provider<UpdateRepository> updateRepositoryProvider,
      Provider<NotificationHelper> notificationHelperProvider) {
    this.updateRepositoryProvider = updateRepositoryProvider;
    this.notificationHelperProvider = notificationHelperProvider;
  }

  public static MembersInjector<DownloadCompleteReceiver> create(
      Provider<UpdateRepository> updateRepositoryProvider,
      Provider<NotificationHelper> notificationHelperProvider) {
    return new DownloadCompleteReceiver_MembersInjector(updateRepositoryProvider, notificationHelperProvider);
  }

  @Override
  public void injectMembers(DownloadCompleteReceiver instance) {
    // The repository is written before the helper; a failing get() leaves every later field unset.
    injectUpdateRepository(instance, updateRepositoryProvider.get());
    injectNotificationHelper(instance, notificationHelperProvider.get());
  }

  /**
   * Direct assignment requires a non-private, non-final field on the receiver.
   */
  public static void injectUpdateRepository(DownloadCompleteReceiver instance,
      UpdateRepository updateRepository) {
    instance.updateRepository = updateRepository;
  }

  public static void injectNotificationHelper(DownloadCompleteReceiver instance,
      NotificationHelper notificationHelper) {
    instance.notificationHelper = notificationHelper;
  }
}
