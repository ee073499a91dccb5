package com.priveno.chat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Hand-written stand-in for what Hilt generates for
 * {@code @AndroidEntryPoint(BroadcastReceiver::class)
 * class ServiceRestartReceiver : Hilt_ServiceRestartReceiver()}.
 * Injects the receiver from the application's component on its first onReceive. Without Hilt's
 * Gradle plugin the subclass must call {@code super.onReceive(context, intent)} first.
 */
public abstract class Hilt_ServiceRestartReceiver extends BroadcastReceiver {
  private volatile boolean injected = false;

  private final Object injectedLock = new Object();

  @CallSuper
  @Override
  public void onReceive(Context context, Intent intent) {
    inject(context);
  }

  protected void inject(Context context) {
    if (!injected) {
      synchronized (injectedLock) {
        if (!injected) {
          Object component = BroadcastReceiverComponentManager.generatedComponent(context);
          ((ServiceRestartReceiver_GeneratedInjector) component)
              .injectServiceRestartReceiver(UnsafeCasts.<ServiceRestartReceiver>unsafeCast(this));
          injected = true;
        }
      }
    }
  }
}
