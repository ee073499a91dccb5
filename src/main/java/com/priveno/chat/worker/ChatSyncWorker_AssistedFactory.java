/*
 * Declares the assisted factory that creates ChatSyncWorker from a runtime Context and
 * WorkerParameters.
 */
package com.priveno.chat.worker;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface ChatSyncWorker_AssistedFactory extends WorkerAssistedFactory<ChatSyncWorker> {
}
