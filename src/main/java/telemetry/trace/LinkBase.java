/*
 * Creates LinkImpl instances. When callers omit them, it supplies empty attributes with a zero
 * count, or the attributes' size as the count.
 */
package telemetry.trace;

import common.Attributes;
import context.SpanContext;

abstract class LinkBase implements Link {
    /**
     * A single shared empty Attributes instance, reused by every link created without attributes.
     */
    private static final Attributes emptyAttributes = Attributes.empty();

    static Link create(SpanContext spanContext) {
        return new LinkImpl(spanContext, emptyAttributes, 0);
    }

    static Link create(SpanContext spanContext, Attributes attributes) {
        // Null attributes fail here when size() is called on them.
        return new LinkImpl(spanContext, attributes, attributes.size());
    }

    static Link create(SpanContext spanContext, Attributes attributes, int totalAttributeCount) {
        return new LinkImpl(spanContext, attributes, totalAttributeCount);
    }

    @Override
    public abstract Attributes getAttributes();

    @Override
    public abstract SpanContext getSpanContext();

    @Override
    public abstract int getTotalAttributeCount();

}
