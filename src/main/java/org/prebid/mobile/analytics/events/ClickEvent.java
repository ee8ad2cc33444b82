/*
 * Event for an ad click, holding the URL plus outcome fields filled by setters after construction.
 * PrebidAnalyticsManager sets load time, browser type and cache use on success, or the failed flag
 * and reason on failure. Unset fields keep their defaults (0, null, false) and are still written
 * by putEventParams. The exception is error_reason, which is left out when null.
 */
package org.prebid.mobile.analytics.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public class ClickEvent extends AnalyticsEvent {
    private final String url;
    private long loadTimeMs;
    private String browserType;
    private boolean usedCache;
    private boolean failed;
    private String errorReason;

    public ClickEvent(@NonNull String sessionId, @NonNull String url) {
        super(EventType.CLICK, sessionId);
        this.url = url;
    }

    @Override
    protected void putEventParams(Map eventParams) {
        eventParams.put("url", url);
        eventParams.put("load_time_ms", loadTimeMs);
        eventParams.put("browser_type", browserType);
        eventParams.put("used_cache", usedCache);
        eventParams.put("failed", failed);
        if (errorReason != null) {
            eventParams.put("error_reason", errorReason);
        }
    }

    public void setBrowserType(@Nullable String browserType) {
        this.browserType = browserType;
    }

    public void setErrorReason(@Nullable String errorReason) {
        this.errorReason = errorReason;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public void setLoadTimeMs(long loadTimeMs) {
        this.loadTimeMs = loadTimeMs;
    }

    public void setUsedCache(boolean usedCache) {
        this.usedCache = usedCache;
    }
}
