// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.Tasks): blocking wait.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
    private Tasks() {}

    public static <T> T await(Task<T> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        // Blocking on the main thread is allowed here; the real SDK throws.
        if (!task.await(timeout, unit)) throw new TimeoutException("Timed out waiting for Task");
        if (!task.isSuccessful()) throw new ExecutionException(task.getException());
        return task.getResult();
    }
}
