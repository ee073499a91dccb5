/*
 * Sets the client field of a BootReceiver from a held provider of ReForceClient. injectMembers
 * asks the provider for a value on every call and passes it to the static injectClient, which
 * writes the field directly.
 */
package com.priveno.chat.service;

import com.priveno.chat.data.api.ReForceClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BootReceiver_MembersInjector implements MembersInjector<BootReceiver> {
  private final Provider<ReForceClient> clientProvider;

  public BootReceiver_MembersInjector(Provider<ReForceClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  public static MembersInjector<BootReceiver> create(Provider<ReForceClient> clientProvider) {
    return new BootReceiver_MembersInjector(clientProvider);
  }

  @Override
  public void injectMembers(BootReceiver instance) {
    // Whether separate receivers share one client depends on the provider's scope, since get()
    // runs anew for each injection.
    injectClient(instance, clientProvider.get());
  }

  public static void injectClient(BootReceiver instance, ReForceClient client) {
    // Plain field assignment, so client must be visible to this package and not private or final.
    instance.client = client;
  }
}
