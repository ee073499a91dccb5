/*
 * Declares the hook that an injecting component uses to fill MainActivity's fields.
 */
package com.priveno.chat;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
