/*
 * The base class of FCMService that fills its @Inject fields. onCreate injects before
 * FirebaseMessagingService's own onCreate runs, so fcmSender, notificationHelper and syncManager
 * are set before onNewToken or onMessageReceived can be called. The ServiceComponentManager is
 * created lazily, at most once per service object, and generatedComponent reads the component from
 * it. inject casts that component to the FCMService injector and hands it this object.
 */
package com.priveno.chat.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Hand-written stand-in for what Hilt generates for
 * {@code @AndroidEntryPoint(FirebaseMessagingService::class)
 * class FCMService : Hilt_FCMService()}.
 * Injects the service from a ServiceC made by the application's component, in onCreate before
 * the subclass runs.
 */
public abstract class Hilt_FCMService extends FirebaseMessagingService
    implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    // This must come before super.onCreate and any subclass code, because the subclass's lateinit
    // fields would throw if they were read before injection.
    inject();
    super.onCreate();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    // This is double-checked locking: the volatile read skips the lock once the manager exists,
    // and the second check inside the lock stops two threads from each creating one.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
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
    // The flag is set before the injector runs, so any later call to inject returns at once and
    // the fields are assigned only once per service object.
    if (!injected) {
      injected = true;
      ((FCMService_GeneratedInjector) this.generatedComponent())
          .injectFCMService(UnsafeCasts.<FCMService>unsafeCast(this));
    }
  }
}
