/*
 * Declares one method that receives an FCMService instance for field injection.
 */
package com.priveno.chat.fcm;

public interface FCMService_GeneratedInjector {
  void injectFCMService(FCMService service);
}
