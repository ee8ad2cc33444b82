/* Stand-in for Odeeo's AdPosition: where an audio icon sits on screen. */
package io.odeeo.sdk;

public final class AdPosition {
    private AdPosition() {}

    public enum IconPosition { TopLeft, TopCenter, TopRight, CenterLeft, CenterRight, BottomLeft, BottomCenter, BottomRight }
}
