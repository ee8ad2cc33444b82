/*
 * Appends the SSP's name, then the separator, and returns the same builder so calls can be
 * chained.
 */
package app.ads.tasks;

import tech.jalvalor.core_sdk.ssp.SSP;

public abstract class NameAppender {
    public static StringBuilder append(SSP adapter, StringBuilder builder, String separator) {
        return builder.append(adapter.getName()).append(separator);
    }
}
