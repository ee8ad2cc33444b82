/*
 * Appends adSource's name and then separator to sb, and returns that same builder so calls can
 * chain.
 */
package ads.loader;

import tech.jalvalor.ads.ZZS14;

public abstract class SourceNameAppender {
    public static StringBuilder appendSourceName(ZZS14 adSource, StringBuilder sb, String separator) {
        sb.append(adSource.getName());
        sb.append(separator);
        return sb;
    }
}
