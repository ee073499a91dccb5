/*
 * Declares the single method through which a component fills the injected fields of a
 * ServiceRestartReceiver.
 */
package com.priveno.chat.service;

public interface ServiceRestartReceiver_GeneratedInjector {
  void injectServiceRestartReceiver(ServiceRestartReceiver serviceRestartReceiver);
}
