/*
 * Adds the ChatSyncWorker assisted factory to a map keyed by class-name string, where Hilt's
 * worker factory finds it when WorkManager asks for that worker.
 */
package com.priveno.chat.worker;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface ChatSyncWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.priveno.chat.worker.ChatSyncWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(ChatSyncWorker_AssistedFactory factory);
}
