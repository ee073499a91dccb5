/*
 * Base of PrivenoApp that owns the app-wide Dagger component. An ApplicationComponentManager
 * builds DaggerPrivenoApp_HiltComponents_SingletonC from a supplier, passing this Application as
 * the context module. onCreate injects PrivenoApp from that component before the rest of
 * Application startup, and generatedComponent reads it through the same manager.
 */
package com.priveno.chat;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Hand-written stand-in for what the Hilt processor + Gradle plugin would generate for
 * {@code @HiltAndroidApp class PrivenoApp}: builds the SingletonC component lazily and injects
 * PrivenoApp.
 */
public abstract class Hilt_PrivenoApp extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  /**
   * The supplier captures this Application so the built component can provide it as the
   * application context.
   */
  private final ApplicationComponentManager componentManager =
      new ApplicationComponentManager(new ComponentSupplier() {
        @Override
        public Object get() {
          return DaggerPrivenoApp_HiltComponents_SingletonC.builder()
              .applicationContextModule(new ApplicationContextModule(Hilt_PrivenoApp.this))
              .build();
        }
      });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injecting before super.onCreate means PrivenoApp.onCreate, which calls super first, finds
    // its lateinit fields set.
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    // The flag is set before injecting, so a repeated onCreate call skips the work.
    if (!injected) {
      injected = true;
      // Safe: the only subclass is PrivenoApp.
      ((PrivenoApp_GeneratedInjector) generatedComponent())
          .injectPrivenoApp(UnsafeCasts.<PrivenoApp>unsafeCast(this));
    }
  }
}
