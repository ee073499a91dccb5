/*
 * Declares the method an injection component implements to fill the fields of a
 * LiveKitCallActivity.
 */
package com.priveno.chat.ui.call;

public interface LiveKitCallActivity_GeneratedInjector {
  void injectLiveKitCallActivity(LiveKitCallActivity liveKitCallActivity);
}
