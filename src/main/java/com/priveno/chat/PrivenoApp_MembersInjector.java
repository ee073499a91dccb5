/*
 * Injects the application object's worker factory and SNC proxy manager. Each injectMembers call
 * takes one value from each stored provider, in a fixed order, and hands it to a static setter.
 */
package com.priveno.chat;

import androidx.hilt.work.HiltWorkerFactory;

import com.priveno.chat.data.snc.SncProxyManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills PrivenoApp's injected fields; this must run before the worker factory is used.
 */
public final class PrivenoApp_MembersInjector implements MembersInjector<PrivenoApp> {
  /**
   * Held as a provider, so a value is requested only when injectMembers runs, not when this
   * injector is created.
   */
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  private final Provider<SncProxyManager> sncProxyManagerProvider;

  public PrivenoApp_MembersInjector(Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<SncProxyManager> sncProxyManagerProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
    this.sncProxyManagerProvider = sncProxyManagerProvider;
  }

  public static MembersInjector<PrivenoApp> create(
      Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<SncProxyManager> sncProxyManagerProvider) {
    return new PrivenoApp_MembersInjector(workerFactoryProvider, sncProxyManagerProvider);
  }

  @Override
  public void injectMembers(PrivenoApp instance) {
    // The worker factory is set first; if a provider throws, the exception propagates and
    // sncProxyManager is left unchanged.
    injectWorkerFactory(instance, workerFactoryProvider.get());
    injectSncProxyManager(instance, sncProxyManagerProvider.get());
  }

  /**
   * Writes the field directly, so it cannot be private in PrivenoApp.
   */
  public static void injectWorkerFactory(PrivenoApp instance, HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }

  public static void injectSncProxyManager(PrivenoApp instance,
      SncProxyManager sncProxyManager) {
    instance.sncProxyManager = sncProxyManager;
  }
}
