/*
 * An event interface that also carries a Throwable. Its factory delegates to ExceptionEventBase,
 * which builds the concrete event.
 */
package telemetry.trace;

import common.Attributes;

public interface ExceptionEvent extends Event {

    @Override
    long getEpochNanos();

    @Override
    String getName();

    @Override
    Attributes getAttributes();

    @Override
    int getTotalAttributeCount();

    Throwable getException();

    /**
     * There is no default count here, so callers must supply the total explicitly.
     */
    public static ExceptionEvent create(long epochNanos, Throwable exception, Attributes attributes,
                                        int totalAttributeCount) {
        return ExceptionEventBase.create(epochNanos, exception, attributes, totalAttributeCount);
    }
}
