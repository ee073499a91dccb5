package com.priveno.chat.notifications;

/**
 * Entry point through which a DeclineCallReceiver instance receives its injected fields.
 */
public interface DeclineCallReceiver_GeneratedInjector {
  void injectDeclineCallReceiver(DeclineCallReceiver receiver);
}
