/*
 * Writes the source's name followed by separator into the given builder and returns that same
 * builder, so calls can be chained.
 */
package ads.loader;

import tech.jalvalor.s14.ZZS18;

public abstract class SourceNameBuilder {
    public static StringBuilder source(ZZS18 adSource, StringBuilder stringBuilder, String separator) {
        stringBuilder.append(adSource.getName());
        stringBuilder.append(separator);

        return stringBuilder;
    }
}
