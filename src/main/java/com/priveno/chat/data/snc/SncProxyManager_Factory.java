/*
 * Builds SncProxyManager objects for dependency injection. get() takes a Context from the stored
 * provider and passes it to newInstance, which calls the constructor, so every get() call produces
 * a new SncProxyManager.
 */
package com.priveno.chat.data.snc;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SncProxyManager_Factory implements Factory<SncProxyManager> {
  private final Provider<Context> contextProvider;

  public SncProxyManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SncProxyManager get() {
    return newInstance(contextProvider.get());
  }

  public static SncProxyManager_Factory create(Provider<Context> contextProvider) {
    return new SncProxyManager_Factory(contextProvider);
  }

  public static SncProxyManager newInstance(Context context) {
    return new SncProxyManager(context);
  }
}
