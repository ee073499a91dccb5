/*
 * Declares the single method through which a component fills the injected fields of a
 * ChatSyncService.
 */
package com.priveno.chat.service;

public interface ChatSyncService_GeneratedInjector {
  void injectChatSyncService(ChatSyncService chatSyncService);
}
