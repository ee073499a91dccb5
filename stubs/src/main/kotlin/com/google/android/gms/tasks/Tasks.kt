/*
 * Stand-in for Google Play services' Tasks (com.google.android.gms.tasks.Tasks): await() gives a
 * task's result, or throws ExecutionException with its failure.
 */
package com.google.android.gms.tasks

import java.util.concurrent.ExecutionException

object Tasks {
    @JvmStatic
    fun <TResult> await(task: Task<TResult>): TResult {
        task.exception?.let { throw ExecutionException(it) }
        @Suppress("UNCHECKED_CAST")
        return task.result as TResult
    }
}
