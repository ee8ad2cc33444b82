package in.mellavo.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executors for the custom push display (the messaging library keeps its own package-private).
 */
class FcmExecutorsCustom {
    /** One background thread for image downloads; it ends after 30 s without work. */
    static ExecutorService newNetworkIOExecutor() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                runnable -> new Thread(runnable, "Firebase-Messaging-Network-Io"));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
