package io;

import org.jetbrains.annotations.Nullable;

public abstract class CloseablesKt {
    public static void AutoCloseable$annotations() {}

    /**
     * Closes {@code c} if it is not null. When {@code cause} is given, a failure while closing is
     * added to it as a suppressed exception instead of being thrown.
     */
    public static final void closeFinally(@Nullable AutoCloseable c, @Nullable Throwable cause) {
        try {
            if (c != null) {
                // With no primary failure, a close exception propagates unchanged.
                if (cause == null) c.close();
                else {
                    try {
                        c.close();
                    } catch (Throwable closeException) {
                        // The original failure stays primary. Close errors, even Errors, never
                        // replace it.
                        cause.addSuppressed(closeException);
                    }
                }
            }
        } catch (Throwable thrown) {
            // close() declares Exception; pass it on unchanged without a throws clause
            throw sneakyThrow(thrown);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so checked exceptions escape undeclared.
     * The return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
