/*
 * A link to another span context with attributes. The factories forward to LinkBase, which fills
 * in default attributes and counts.
 */
package telemetry.trace;

import common.Attributes;
import context.SpanContext;

public interface Link {

    SpanContext getSpanContext();

    Attributes getAttributes();

    int getTotalAttributeCount();

    static Link create(SpanContext spanContext) {
        return LinkBase.create(spanContext);
    }

    /**
     * The total attribute count defaults to attributes.size().
     */
    static Link create(SpanContext spanContext, Attributes attributes) {
        return LinkBase.create(spanContext, attributes);
    }

    /**
     * The count is passed on as given, with no check against attributes.size().
     */
    public static Link create(SpanContext spanContext, Attributes attributes, int totalAttributeCount) {
        return LinkBase.create(spanContext, attributes, totalAttributeCount);
    }
}
