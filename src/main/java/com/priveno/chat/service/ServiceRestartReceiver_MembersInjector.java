/*
 * Sets the client field of a ServiceRestartReceiver from a held ReForceClient provider.
 * injectMembers fetches one value per call and writes it through the static injectClient.
 */
package com.priveno.chat.service;

import com.priveno.chat.data.api.ReForceClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ServiceRestartReceiver_MembersInjector implements MembersInjector<ServiceRestartReceiver> {
  private final Provider<ReForceClient> clientProvider;

  public ServiceRestartReceiver_MembersInjector(Provider<ReForceClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  public static MembersInjector<ServiceRestartReceiver> create(
      Provider<ReForceClient> clientProvider) {
    return new ServiceRestartReceiver_MembersInjector(clientProvider);
  }

  @Override
  public void injectMembers(ServiceRestartReceiver instance) {
    // One get() per injection, so the same or a different client is used depending on the
    // provider's scope.
    injectClient(instance, clientProvider.get());
  }

  public static void injectClient(ServiceRestartReceiver instance, ReForceClient client) {
    // Direct write; the field must be package-visible and not final.
    instance.client = client;
  }
}
