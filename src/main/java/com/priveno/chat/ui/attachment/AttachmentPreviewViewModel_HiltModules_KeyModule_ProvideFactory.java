/*
 * Wraps KeyModule.provide() as a Factory<Boolean>, so the key-set entry can be requested like any
 * other binding; create() always returns one shared instance.
 */
package com.priveno.chat.ui.attachment;

import dagger.internal.Factory;

public final class AttachmentPreviewViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AttachmentPreviewViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AttachmentPreviewViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class builds the shared instance only when create() first reads INSTANCE, and the
   * JVM runs that class initialisation once.
   */
  private static final class InstanceHolder {
    private static final AttachmentPreviewViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AttachmentPreviewViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
