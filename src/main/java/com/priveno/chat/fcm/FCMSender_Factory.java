/*
 * Creates FCMSender objects. get() pulls a Context and a ReForceClient from its two providers and
 * hands them to newInstance, which invokes the FCMSender constructor.
 */
package com.priveno.chat.fcm;

import android.content.Context;

import com.priveno.chat.data.api.ReForceClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FCMSender_Factory implements Factory<FCMSender> {
  private final Provider<Context> contextProvider;

  private final Provider<ReForceClient> clientProvider;

  public FCMSender_Factory(Provider<Context> contextProvider,
      Provider<ReForceClient> clientProvider) {
    this.contextProvider = contextProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public FCMSender get() {
    // The Context is resolved before the client. A new FCMSender is built on every call, and this
    // factory caches nothing.
    return newInstance(contextProvider.get(), clientProvider.get());
  }

  public static FCMSender_Factory create(Provider<Context> contextProvider,
      Provider<ReForceClient> clientProvider) {
    return new FCMSender_Factory(contextProvider, clientProvider);
  }

  public static FCMSender newInstance(Context context, ReForceClient client) {
    return new FCMSender(context, client);
  }
}
