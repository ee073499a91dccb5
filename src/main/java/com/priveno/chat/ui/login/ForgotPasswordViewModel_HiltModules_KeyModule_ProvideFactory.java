/*
 * Exposes KeyModule.provide as a Dagger Factory of Boolean. create always returns one shared
 * instance, and get simply forwards to the static provide.
 */
package com.priveno.chat.ui.login;

import dagger.internal.Factory;

public final class ForgotPasswordViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ForgotPasswordViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ForgotPasswordViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is not initialized until create first reads INSTANCE, and JVM class
   * initialization makes that one-time creation thread-safe.
   */
  private static final class InstanceHolder {
    private static final ForgotPasswordViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ForgotPasswordViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
