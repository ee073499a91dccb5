/*
 * Fills three fields of a LiveKitCallActivity from providers: the call repository, the auth
 * repository and the sync manager. injectMembers gets one value from each provider in turn and
 * hands it to a static setter, and tests or other callers can use those setters alone. The direct
 * field writes need the fields to be non-private and visible from this package.
 */
package com.priveno.chat.ui.call;

import com.priveno.chat.data.repository.AuthRepository;
import com.priveno.chat.data.repository.CallRepository;
import com.priveno.chat.data.sync.SyncManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LiveKitCallActivity_MembersInjector implements MembersInjector<LiveKitCallActivity> {
  private final Provider<CallRepository> callRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<SyncManager> syncManagerProvider;

  public LiveKitCallActivity_MembersInjector(Provider<CallRepository> callRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<SyncManager> syncManagerProvider) {
    this.callRepositoryProvider = callRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.syncManagerProvider = syncManagerProvider;
  }

  public static MembersInjector<LiveKitCallActivity> create(
      Provider<CallRepository> callRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<SyncManager> syncManagerProvider) {
    return new LiveKitCallActivity_MembersInjector(callRepositoryProvider, authRepositoryProvider, syncManagerProvider);
  }

  @Override
  public void injectMembers(LiveKitCallActivity instance) {
    // Each provider is called just before its own assignment, so an exception from a later
    // provider leaves the earlier fields already set.
    injectCallRepository(instance, callRepositoryProvider.get());
    injectAuthRepository(instance, authRepositoryProvider.get());
    injectSyncManager(instance, syncManagerProvider.get());
  }

  public static void injectCallRepository(LiveKitCallActivity instance,
      CallRepository callRepository) {
    // Overwrites the field as given, with no null check.
    instance.callRepository = callRepository;
  }

  public static void injectAuthRepository(LiveKitCallActivity instance,
      AuthRepository authRepository) {
    instance.authRepository = authRepository;
  }

  public static void injectSyncManager(LiveKitCallActivity instance, SyncManager syncManager) {
    instance.syncManager = syncManager;
  }
}
