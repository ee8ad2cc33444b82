package com.welsavel.ignite.cl.aidl.client.callbacks

import com.welsavel.ignite.cl.aidl.client.models.TaskInfo

/**
 * The answers to one request of the Ignite service: a long task is scheduled, starts, makes
 * progress P and ends with a result R or an error E.
 */
interface IResponseCallback<R, P, E> {
    fun onScheduled(taskInfo: TaskInfo)

    fun onStart(taskInfo: TaskInfo)

    fun onProgress(progress: P)

    fun onSuccess(result: R)

    fun onError(error: E)
}
