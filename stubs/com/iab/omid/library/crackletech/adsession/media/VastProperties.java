/* Stand-in for the IAB Open Measurement SDK's VastProperties: skippability, autoplay and position. */
package com.iab.omid.library.crackletech.adsession.media;

public final class VastProperties {
    private final boolean autoPlay;
    private final Position position;

    private VastProperties(boolean autoPlay, Position position) {
        this.autoPlay = autoPlay;
        this.position = position;
    }

    public static VastProperties createVastPropertiesForNonSkippableMedia(boolean autoPlay, Position position) {
        if (position == null) throw new IllegalArgumentException("Position is null");
        return new VastProperties(autoPlay, position);
    }
}
