/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks.Task): the result of an
 * operation, here always finished when handed out.
 */
package com.google.android.gms.tasks

class Task<TResult> internal constructor(
    internal val result: TResult?,
    internal val exception: Exception?,
)
