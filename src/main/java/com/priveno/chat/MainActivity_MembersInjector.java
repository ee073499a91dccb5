/*
 * Fills MainActivity's two injected fields from providers handed in at construction. injectMembers
 * pulls one value from each provider and passes it to a static setter that writes the field
 * directly.
 */
package com.priveno.chat;

import com.priveno.chat.data.repository.UpdateRepository;
import com.priveno.chat.data.snc.SncProxyManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  /**
   * Providers are stored instead of instances, so each injectMembers call asks them again; whether
   * that yields a shared or a new object depends on how each provider is scoped.
   */
  private final Provider<UpdateRepository> updateRepositoryProvider;

  private final Provider<SncProxyManager> sncProxyManagerProvider;

  public MainActivity_MembersInjector(Provider<UpdateRepository> updateRepositoryProvider,
      Provider<SncProxyManager> sncProxyManagerProvider) {
    this.updateRepositoryProvider = updateRepositoryProvider;
    this.sncProxyManagerProvider = sncProxyManagerProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<UpdateRepository> updateRepositoryProvider,
      Provider<SncProxyManager> sncProxyManagerProvider) {
    return new MainActivity_MembersInjector(updateRepositoryProvider, sncProxyManagerProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    injectUpdateRepository(instance, updateRepositoryProvider.get());
    injectSncProxyManager(instance, sncProxyManagerProvider.get());
  }

  public static void injectUpdateRepository(MainActivity instance,
      UpdateRepository updateRepository) {
    // A plain field write, so MainActivity's updateRepository field must be reachable from this
    // package rather than private.
    instance.updateRepository = updateRepository;
  }

  public static void injectSncProxyManager(MainActivity instance,
      SncProxyManager sncProxyManager) {
    instance.sncProxyManager = sncProxyManager;
  }
}
