package app.ads.tasks;

import tech.jalvalor.s3.ZZS3;

public abstract class NameAppender {
    /**
     * Returns the same builder, so calls chain. For example, name "a" with ", " adds "a, ".
     */
    public static StringBuilder append(ZZS3 adapter, StringBuilder builder, String separator) {
        return builder.append(adapter.getName()).append(separator);
    }
}
