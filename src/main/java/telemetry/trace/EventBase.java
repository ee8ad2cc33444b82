/*
 * An abstract event base whose static factories build SimpleEvent instances. The three-argument
 * form takes the given attributes' size as the total count.
 */
package telemetry.trace;

import common.Attributes;

abstract class EventBase implements Event {

    EventBase() {
    }

    static Event create(long epochNanos, String name, Attributes attributes) {
        // The attributes must be non-null, since size() is called on them here.
        return create(epochNanos, name, attributes, attributes.size());
    }

    static Event create(long epochNanos, String name, Attributes attributes, int totalAttributeCount) {
        return new SimpleEvent(name, attributes, epochNanos, totalAttributeCount);
    }

    @Override
    public abstract Attributes getAttributes();

    @Override
    public abstract long getEpochNanos();

    @Override
    public abstract String getName();

    @Override
    public abstract int getTotalAttributeCount();

}
