/*
 * Injects UploadService's dependencies when the service is created. It builds one
 * ServiceComponentManager lazily under a lock, asks it for the service's component, casts that
 * component to the injector interface and injects this instance once.
 */
package com.priveno.chat.service;

import android.app.Service;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Hand-written stand-in for what Hilt generates for
 * {@code @AndroidEntryPoint(Service::class)
 * class UploadService : Hilt_UploadService()}.
 * Injects the service from a ServiceC made by the application's component, in onCreate before
 * the subclass runs.
 */
public abstract class Hilt_UploadService extends Service
    implements GeneratedComponentManagerHolder {
  /**
   * Volatile so the double-checked creation in componentManager hands a fully built manager to any
   * thread that reads it.
   */
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        // Checked again inside the lock so two racing callers cannot build two managers.
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected void inject() {
    if (!injected) {
      // Set before injecting, so an injection that throws is not attempted again.
      injected = true;
      ((UploadService_GeneratedInjector) this.generatedComponent())
          .injectUploadService(UnsafeCasts.<UploadService>unsafeCast(this));
    }
  }
}
