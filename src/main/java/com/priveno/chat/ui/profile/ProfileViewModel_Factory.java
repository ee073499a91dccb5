/*
 * Builds ProfileViewModel instances for Dagger from three providers: authentication, the
 * ReForceClient and avatars. get resolves each provider and passes the results to newInstance,
 * which invokes the constructor. No instance is cached, so sharing of the underlying objects
 * depends on the providers' scopes.
 */
package com.priveno.chat.ui.profile;

import com.priveno.chat.data.api.ReForceClient;
import com.priveno.chat.data.repository.AuthRepository;
import com.priveno.chat.data.repository.AvatarRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  /**
   * Named clientProvider while its type is ReForceClient; the argument order in create and
   * newInstance must keep it second.
   */
  private final Provider<ReForceClient> clientProvider;

  private final Provider<AvatarRepository> avatarRepositoryProvider;

  public ProfileViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<ReForceClient> clientProvider,
      Provider<AvatarRepository> avatarRepositoryProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.clientProvider = clientProvider;
    this.avatarRepositoryProvider = avatarRepositoryProvider;
  }

  @Override
  public ProfileViewModel get() {
    // Each call resolves all three providers anew and yields a new view model. A failing provider
    // throws here before any view model exists.
    return newInstance(authRepositoryProvider.get(), clientProvider.get(), avatarRepositoryProvider.get());
  }

  public static ProfileViewModel_Factory create(
      Provider<AuthRepository> authRepositoryProvider, Provider<ReForceClient> clientProvider,
      Provider<AvatarRepository> avatarRepositoryProvider) {
    return new ProfileViewModel_Factory(authRepositoryProvider, clientProvider, avatarRepositoryProvider);
  }

  /**
   * Callers holding ready dependencies can use this directly and skip the providers.
   */
  public static ProfileViewModel newInstance(AuthRepository authRepository, ReForceClient client,
      AvatarRepository avatarRepository) {
    return new ProfileViewModel(authRepository, client, avatarRepository);
  }
}
