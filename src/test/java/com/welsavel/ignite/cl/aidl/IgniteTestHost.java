package com.welsavel.ignite.cl.aidl;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;

import com.welsavel.ignite.service.IgniteServiceStandIn;

import java.lang.reflect.Constructor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import remote.IIgniteService;

/** The device's part for the Ignite tests: the installed service app, job parameters, waiting. */
public class IgniteTestHost {
    /** Installs the service app stand-in: binding its intent reaches it. */
    public static IgniteServiceStandIn installServiceApp() {
        IgniteServiceStandIn service = Robolectric.setupService(IgniteServiceStandIn.class);
        Intent intent = new Intent(IIgniteService.ACTION).setPackage(IIgniteService.SERVICE_PACKAGE);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(IIgniteService.SERVICE_PACKAGE, IgniteServiceStandIn.class.getName()),
                service.onBind(intent));
        return service;
    }

    /** Runs the main looper until the condition holds (the SDK also works on its own threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // With 1000 rounds of 10 ms sleeps, waiting gives up after roughly ten seconds plus the
        // time spent idling. The condition is checked after each idle so that work posted to the
        // main thread is seen first.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The sleep gives the SDK's background threads time to progress between looper passes.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The parameters JobScheduler hands a job: its id and extras. */
    public static JobParameters jobParameters(int jobId, PersistableBundle extras) throws Exception {
        // The first declared constructor that takes both an int and a `PersistableBundle` is used.
        // Its first int gets the job id, later ints get 0, booleans get false and every other
        // parameter stays null. For example, `(int, PersistableBundle, boolean)` is called with
        // `(jobId, extras, false)`.
        for (Constructor<?> constructor : JobParameters.class.getDeclaredConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean idSet = false;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == int.class && !idSet) {
                    args[i] = jobId;
                    idSet = true;
                } else if (types[i] == PersistableBundle.class) {
                    args[i] = extras;
                } else if (types[i] == boolean.class) {
                    args[i] = false;
                } else if (types[i] == int.class) {
                    args[i] = 0;
                }
            }
            // A constructor lacking either an int or a bundle is skipped even though its arguments
            // were filled in.
            if (idSet && java.util.Arrays.asList(types).contains(PersistableBundle.class)) {
                // The chosen constructor may not be public, so access is forced before it is
                // called.
                constructor.setAccessible(true);
                return (JobParameters) constructor.newInstance(args);
            }
        }
        throw new IllegalStateException("no JobParameters constructor");
    }
}
