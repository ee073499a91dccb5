/*
 * Declares the method an injection component implements to fill the fields of an
 * IncomingCallActivity.
 */
package com.priveno.chat.ui.call;

public interface IncomingCallActivity_GeneratedInjector {
  void injectIncomingCallActivity(IncomingCallActivity incomingCallActivity);
}
