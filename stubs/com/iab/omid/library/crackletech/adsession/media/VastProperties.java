/* Stand-in for the IAB Open Measurement SDK's VastProperties: skippability, autoplay and position. */
package com.iab.omid.library.crackletech.adsession.media;

public final class VastProperties {
    private final boolean autoPlay;
    private final Position position;
    private final Float skipOffset;

    private VastProperties(boolean autoPlay, Position position) {
        this(null, autoPlay, position);
    }

    private VastProperties(Float skipOffset, boolean autoPlay, Position position) {
        this.skipOffset = skipOffset;
        this.autoPlay = autoPlay;
        this.position = position;
    }

    public static VastProperties createVastPropertiesForSkippableMedia(float skipOffset, boolean autoPlay, Position position) {
        if (position == null) throw new IllegalArgumentException("Position is null");
        return new VastProperties(skipOffset, autoPlay, position);
    }

    public static VastProperties createVastPropertiesForNonSkippableMedia(boolean autoPlay, Position position) {
        if (position == null) throw new IllegalArgumentException("Position is null");
        return new VastProperties(autoPlay, position);
    }
}
