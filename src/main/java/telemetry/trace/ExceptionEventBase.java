/*
 * An abstract exception event with a fixed name, whose factory builds an ExceptionEventImpl from
 * the given values.
 */
package telemetry.trace;

import common.Attributes;

abstract class ExceptionEventBase implements ExceptionEvent {

    @Override
    public abstract Attributes getAttributes();

    @Override
    public abstract long getEpochNanos();

    @Override
    public abstract Throwable getException();

    @Override
    public final String getName() {
        return "exception";
    }

    @Override
    public abstract int getTotalAttributeCount();

    static ExceptionEvent create(long epochNanos, Throwable exception, Attributes attributes,
                                 int totalAttributeCount) {
        // The constructor's argument order differs from the factory's: attributes come first and
        // the exception comes last.
        return new ExceptionEventImpl(attributes, epochNanos, totalAttributeCount, exception);
    }
}
