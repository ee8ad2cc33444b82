/*
 * Appends the adapter's name and then the separator to the builder, returning that same builder
 * for chaining.
 */
package app.ads.tasks;

import tech.jalvalor.s3.ZZS17;

public abstract class AdapterNameAppender {
    public static StringBuilder appendName(ZZS17 adapter, StringBuilder builder, String separator) {
        return builder.append(adapter.getName()).append(separator);
    }
}
